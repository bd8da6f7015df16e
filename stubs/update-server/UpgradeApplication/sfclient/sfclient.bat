echo "sfclient started, argument: $1"
