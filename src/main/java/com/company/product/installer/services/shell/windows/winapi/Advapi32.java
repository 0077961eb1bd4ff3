package com.company.product.installer.services.shell.windows.winapi;

import com.sun.jna.LastErrorException;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.Structure;
import com.sun.jna.WString;
import com.sun.jna.platform.win32.Winsvc;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.win32.StdCallLibrary;
import com.sun.jna.win32.W32APITypeMapper;
import com.sun.jna.win32.W32APIOptions;

/**
 * The Service Control Manager calls of advapi32.dll that WindowsServiceStrategy makes. Handles are
 * plain Pointers, and a null handle means the call failed.
 */
public interface Advapi32 extends StdCallLibrary {

	/**
	 * The unicode options map each name to its W export where there is one (OpenSCManagerW,
	 * CreateServiceW, ...), and pass Strings as wide strings.
	 */
	Advapi32 INSTANCE = Native.load("advapi32", Advapi32.class, W32APIOptions.UNICODE_OPTIONS);

	/**
	 * A null machine name means the local computer, and a null database the active one. The call
	 * returns null on failure.
	 */
	Pointer OpenSCManager(String lpMachineName, String lpDatabaseName, int dwDesiredAccess);

	/**
	 * The call returns the new service handle, or null on failure. A null lpServiceStartName runs
	 * the service as LocalSystem.
	 */
	Pointer CreateService(Pointer hSCManager, String lpServiceName, String lpDisplayName, int dwDesiredAccess,
						  int dwServiceType, int dwStartType, int dwErrorControl, String lpBinaryPathName,
						  String lpLoadOrderGroup, IntByReference lpdwTagId, String lpDependencies,
						  String lpServiceStartName, String lpPassword);

	/**
	 * lpInfo is the structure that matches dwInfoLevel, passed by reference.
	 */
	boolean ChangeServiceConfig2(Pointer hService, int dwInfoLevel, Structure lpInfo);

	/**
	 * Declares LastErrorException so that a failure (for example 1060, the service does not exist)
	 * reaches the caller with its error code.
	 */
	Pointer OpenService(Pointer hSCManager, String lpServiceName, int dwDesiredAccess) throws LastErrorException;

	/**
	 * WString[] because JNA passes a String[] as narrow strings, which StartServiceW cannot read.
	 */
	boolean StartService(Pointer hService, int dwNumServiceArgs, WString[] lpServiceArgVectors);

	/**
	 * lpServiceStatus receives the last status the service reported.
	 */
	boolean ControlService(Pointer hService, int dwControl, SERVICE_STATUS lpServiceStatus);

	/**
	 * cbBufSize must be the size of lpBuffer, such as lpBuffer.size(). pcbBytesNeeded gets the
	 * required size when the buffer is too small.
	 */
	boolean QueryServiceStatusEx(Pointer hService, int InfoLevel, Winsvc.SERVICE_STATUS_PROCESS lpBuffer,
								 int cbBufSize, IntByReference pcbBytesNeeded);

	/**
	 * This only marks the service for deletion; it goes away once every handle to it is closed.
	 */
	boolean DeleteService(Pointer hService);

	/**
	 * Every handle from OpenSCManager, CreateService or OpenService needs this call.
	 */
	boolean CloseServiceHandle(Pointer hSCObject);

	@Structure.FieldOrder({ "lpDescription" })
	class SERVICE_DESCRIPTION extends Structure {

		// The UNICODE type mapper passes this as a wide string pointer.
		public String lpDescription;

		public SERVICE_DESCRIPTION() {

			super(W32APITypeMapper.UNICODE);
		}
	}

	/**
	 * Field order and int widths must match the native SERVICE_STATUS: seven 4-byte DWORDs.
	 */
	@Structure.FieldOrder({ "dwServiceType", "dwCurrentState", "dwControlsAccepted", "dwWin32ExitCode",
		"dwServiceSpecificExitCode", "dwCheckPoint", "dwWaitHint" })
	class SERVICE_STATUS extends Structure {

		public int dwServiceType;
		public int dwCurrentState;
		public int dwControlsAccepted;
		public int dwWin32ExitCode;
		public int dwServiceSpecificExitCode;
		public int dwCheckPoint;
		public int dwWaitHint;
	}
}
