#!/bin/sh
# Installs the replacement programs of stubs/src/main/java/standin/{azcopy,converttonli,powershell,relativity} where the
# operations look for them on Linux: a launcher under each Windows name the code runs, in a folder on PATH (the name
# has no "/", so it is looked up there) and in the working folder of the program running the operations (the code
# checks that a file of that name exists, which on Linux is relative to the working folder).
# A launcher hands JAVA_TOOL_OPTIONS (the README's trust store) to its JVM as arguments and clears it, so that the
# JVM's "Picked up JAVA_TOOL_OPTIONS" line does not reach the operation reading the program's error output.
# Usage: install-programs.sh <class path of the stubs jar and its libraries> <folder on PATH> <working folder>
# STANDIN_JAVA_OPTIONS, if set when installing, goes into the launchers as JVM options (e.g. a trust store for azurite's https).
set -eu
[ $# -eq 3 ] || { echo "usage: $0 <class path> <folder on PATH> <working folder>" >&2; exit 2; }
java="${JAVA_HOME:+$JAVA_HOME/bin/}java"
mkdir -p "$2" "$3"
for program in 'C:\Program Files\Selmevik\Automate\bin\azcopy\azcopy.exe=standin.azcopy.AzCopy' \
               'C:\Program Files\Selmevik\Automate\bin\ConvertToNLI\ConvertToNli.exe=standin.converttonli.ConvertToNli' \
               'C:\Windows\System32\WindowsPowerShell\v1.0\powershell.exe=standin.powershell.PowerShell' \
               'C:\Program Files\Selmevik\Automate\bin\RelativityClient\Versions\Latest\bin\RelativityClient.exe=standin.relativity.RelativityClientExe'; do
  name=${program%%=*}
  printf '#!/bin/sh\noptions=$JAVA_TOOL_OPTIONS\nunset JAVA_TOOL_OPTIONS\nexec "%s" %s$options -cp "%s" %s "$@"\n' "$java" "${STANDIN_JAVA_OPTIONS:+$STANDIN_JAVA_OPTIONS }" "$1" "${program#*=}" > "$2/$name"
  chmod +x "$2/$name"
  [ "$(cd "$2" && pwd -P)" = "$(cd "$3" && pwd -P)" ] || cp "$2/$name" "$3/$name"
done
