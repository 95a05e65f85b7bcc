/*
 * Supplies the single Guava EventBus for all beans; subscribers run synchronously on the thread
 * that posts.
 */
package com.calritra.client.config;

import com.google.common.eventbus.EventBus;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class EventBusConfig {

  @Bean
  public EventBus eventBus() {
    return new EventBus();
  }
}
