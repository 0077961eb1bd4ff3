/*
 * Win32 error codes as plain int constants; zero means success.
 */
package com.company.product.installer.services.shell.windows.winapi;

public interface WINERROR {

    int ERROR_SUCCESS = 0;
    int NO_ERROR = 0;
    int ERROR_FILE_NOT_FOUND = 2;
    int ERROR_MORE_DATA = 234;

}
