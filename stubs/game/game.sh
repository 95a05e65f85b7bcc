#!/bin/sh
# Stand-in for the game executable, which this project cannot have: prints the arguments the client
# starts it with, waits a few seconds as a running game would, and exits.
echo "Game stand-in started with $# arguments"
for arg in "$@"; do
  echo "arg: $arg"
done
sleep 3
echo "Game stand-in ends"
