@rem Starts the installer as the uninstaller, from its own folder.
cd /d "%~dp0"
start "" javaw -Dinstaller.doUninstall=true -jar installer.jar
