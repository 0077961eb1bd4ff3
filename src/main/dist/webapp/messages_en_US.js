// English (en_US) texts of the installer window, read by index.html as global variables.
var MSG_TITLE = "Product Installer";
var MSG_UNINSTALL_TITLE = "Product Uninstaller";
var MSG_MINIMIZE = "Minimize";
var MSG_FULL_SCREEN = "Full screen";
var MSG_CLOSE = "Close";
var MSG_NEXT = "Next";
var MSG_BACK = "Back";
var MSG_BROWSE = "Browse...";
var MSG_CONTINUE = "Continue";

var MSG_ENV_ERROR_TITLE = "Environment check failed";
var MSG_ENV_ERROR_TEXT = "The installer could not check this computer. See the installation log for details.";

var MSG_LANGUAGE_TITLE = "Language";
var MSG_LANGUAGE_LABEL = "Choose the language of the installer:";
var MSG_LANGUAGE_en_US = "English";

var MSG_LICENSE_TITLE = "License Agreement";
var MSG_LICENSE_ACCEPT = "I accept the terms of the license agreement";

var MSG_TYPE_TITLE = "Installation Type";
var MSG_TYPE_FULL = "Full solution";
var MSG_TYPE_FULL_TEXT = "Installs all product components on this computer.";
var MSG_TYPE_MT = "Multi-tenant solution";
var MSG_TYPE_MT_TEXT = "Installs all product components in multi-tenant mode.";
var MSG_TYPE_TRANSPORTER = "Transporter only";
var MSG_TYPE_TRANSPORTER_TEXT = "Installs only the transporter component.";

var MSG_OPTIONS_TITLE = "Installation Options";
var MSG_TARGET_FOLDER = "Installation folder:";
var MSG_REPOSITORY_PATH = "Backup repository folder:";
var MSG_CERTIFICATE = "Transporter certificate file (.pem, optional):";
var MSG_MASTER_PASSWORD = "Master password (optional, 5 to 50 characters):";
var MSG_INSTALL = "Install";
var MSG_NO_FOLDER = "Choose an installation folder.";
var MSG_BAD_PASSWORD = "The master password must be 5 to 50 characters long.";
var MSG_PORTS_BUSY = "These TCP/IP ports are in use, free them and try again: ";
var MSG_PORTS_UNCHECKED = "The TCP/IP ports could not be checked: ";
var MSG_PORTS_CONFIRM = "Continue without the port check?";

var MSG_UPDATE_TITLE = "Update";
var MSG_INSTALLED_VERSION = "Installed version:";
var MSG_NEW_VERSION = "New version:";
var MSG_INSTALLED_FOLDER = "Installation folder:";
var MSG_SAME_VERSION = "This version is already installed.";
var MSG_NEWER_VERSION = "A newer version is already installed.";
var MSG_RUNNING_JOBS = "Jobs are running now. The update stops them.";
var MSG_RUNNING_JOBS_CONFIRM = "Jobs are running now. Stop them and update?";
var MSG_KEY_INCLUDED = "Master key included:";
var MSG_YES = "Yes";
var MSG_NO = "No";
var MSG_UPDATE = "Update";

var MSG_UNINSTALL_TEXT = "The product will be removed from this computer.";
var MSG_UNINSTALL = "Uninstall";

var MSG_PROGRESS_TITLE = "Progress";
var MSG_STOP = "Stop";
var MSG_FINISH = "Finish";
var MSG_STATE_CREATED = "Starting...";
var MSG_STATE_RUNNING = "Running...";
var MSG_STATE_FAILED = "Failed.";
var MSG_STATE_STOPPED = "Stopped.";
var MSG_STATE_SUCCEEDED = "Completed successfully.";
var MSG_CONFIRM_STOP = "The task is still running. Stop it and close the installer?";

var MSG_PRODUCT_SITE = "Product website";
var MSG_RELEASE_NOTES = "Release notes";
var MSG_PRIVACY = "Privacy policy";
var MSG_LOG_FILE = "Installation log";
