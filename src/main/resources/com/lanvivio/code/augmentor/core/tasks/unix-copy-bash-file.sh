#!/bin/bash
# Copies the changed files over their sources. CHANGE-SUMMARY.txt beside this script holds three
# lines a file: relative path, source folder, destination subfolder.
summary="$(dirname "$0")/CHANGE-SUMMARY.txt"
while IFS= read -r relativePath && IFS= read -r srcDir && IFS= read -r destSubDir; do
    mkdir -p "$(dirname "$srcDir/$relativePath")" &&
        cp "$destSubDir/$relativePath" "$srcDir/$relativePath" || exit 1
    echo "copied $destSubDir/$relativePath to $srcDir/$relativePath"
done < "$summary"
