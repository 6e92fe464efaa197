#!/bin/sh
# Login shell of the command-line test user (CliJobsTest): a switch-like command line with the
# prompt "switch>". "show interfaces" lists this machine's network interfaces from /sys/class/net
# (name, operational state, MTU); "exit" ends the session.
while printf 'switch>' && IFS= read -r line; do
    line=$(printf '%s' "$line" | tr -d '\r')
    case "$line" in
        "show interfaces")
            for dev in /sys/class/net/*; do
                echo "${dev##*/} $(cat "$dev/operstate") $(cat "$dev/mtu")"
            done ;;
        exit) exit 0 ;;
        "") ;;
        *) echo "% Unknown command: $line" ;;
    esac
done
