#!/bin/sh
# net-snmp "pass" program serving TEST-SPINLOCK-MIB under .1.3.6.1.4.1.99999 for the tests:
#  hmMgmtSESpinLock.0      a TestAndIncr: a SET of the current value stores value + 1, another
#                          value answers inconsistent-value
#  hmMgmtSeReturnCode.<n>  for every spin lock value n up to the current one: hmMgmtSESOkReturn
#                          when a SET took n, hmMgmtSESErrorReturn for the current value (a write
#                          with it did not get through)
#  hmMgmtSEParameterValue.<current>.1  one parameter of that error
# The current value is kept in spinlock.state next to this file.
B=.1.3.6.1.4.1.99999
STATE="$(dirname "$0")/spinlock.state"
CUR=$(cat "$STATE" 2>/dev/null || echo 0)

# the served objects in lexicographic order: OID type value
objects() {
    echo "$B.1.1.0 integer $CUR"
    n=0
    while [ "$n" -lt "$CUR" ]; do
        echo "$B.1.2.1.2.$n objectid $B.2.1"
        n=$((n + 1))
    done
    echo "$B.1.2.1.2.$CUR objectid $B.2.2"
    echo "$B.1.3.1.2.$CUR.1 string write-rejected"
}

case "$1" in
    -g) objects | awk -v oid="$2" '$1 == oid { print $1; print $2; print $3; exit }' ;;
    -n) objects | awk -v oid="$2" '
            function after(a, b,   x, y, n, m, i) {
                n = split(a, x, "."); m = split(b, y, ".")
                for (i = 2; i <= n && i <= m; i++) if (x[i] != y[i]) return x[i] + 0 > y[i] + 0
                return n > m
            }
            after($1, oid) { print $1; print $2; print $3; exit }' ;;
    -s) if [ "$2" != "$B.1.1.0" ]; then echo not-writable
        elif [ "$3" != integer ]; then echo wrong-type
        elif [ "$4" != "$CUR" ]; then echo inconsistent-value
        else echo $((CUR + 1)) > "$STATE"
        fi ;;
esac
