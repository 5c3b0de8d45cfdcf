@echo off
rem Copies the changed files over their sources. CHANGE-SUMMARY.txt beside this script holds three
rem lines a file: relative path, source folder, destination subfolder.
setlocal EnableDelayedExpansion
set lineCount=0
for /f "usebackq delims=" %%L in ("%~dp0CHANGE-SUMMARY.txt") do (
    set /a lineCount+=1
    set /a part=lineCount %% 3
    if !part!==1 set "relativePath=%%L"
    if !part!==2 set "srcDir=%%L"
    if !part!==0 (
        set "relativePath=!relativePath:/=\!"
        for %%F in ("!srcDir!\!relativePath!") do if not exist "%%~dpF" mkdir "%%~dpF"
        copy /y "%%L\!relativePath!" "!srcDir!\!relativePath!" || exit /b 1
    )
)
