echo "sfclient started, argument: $1" > sfclient-started.txt
