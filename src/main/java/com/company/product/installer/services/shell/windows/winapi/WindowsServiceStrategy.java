/*
 * Installs, starts, stops and removes a Windows service, either by running a caller-supplied shell
 * command or by calling the Service Control Manager through Advapi32. Each operation opens its own
 * manager and service handles and releases them in a finally block through close, so no handle is
 * shared between calls. delete and command-mode removal call stop first, and start waits before
 * its first attempt and retries once. configureJvm reads a JSON file, resolves a dotted path to
 * the JVM argument line, appends a memory argument chosen from the machine's physical RAM, and
 * writes the arguments as numbered vmarg entries into an ini file.
 */
package com.company.product.installer.services.shell.windows.winapi;

import com.company.product.installer.services.service.ServiceManagerService;
import com.company.product.installer.services.service.ServiceManagerServiceException;
import com.company.product.installer.utils.ShellUtils;
import com.company.product.services.i18n.Lang;
import com.company.product.utils.serialization.SerializationUtils;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.sun.jna.LastErrorException;
import com.sun.jna.Pointer;
import com.sun.jna.platform.win32.WinNT;
import com.sun.jna.platform.win32.Winsvc;
import com.sun.jna.ptr.IntByReference;
import com.sun.management.OperatingSystemMXBean;

import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;

public class WindowsServiceStrategy implements ServiceManagerService {

	private static final int SC_MANAGER_CONNECT = 0x0001;
	private static final int SC_MANAGER_CREATE_SERVICE = 0x0002;

	/**
	 * Upper bound, in milliseconds, on how long stop keeps polling for the stopped state after it
	 * sends the stop control.
	 */
	private static final int MAX_STOP_WAIT_TIME = 120000; // 120s
	/**
	 * Timeout for the install shell command. It is also used as the delay before each automatic
	 * restart and, divided by 1000, as the failure-count reset period in seconds.
	 */
	private static final int MAX_CREATE_WAIT_TIME = 60000; // 60s
	private static final int MAX_DELETE_WAIT_TIME = 60000; // 60s
	/**
	 * Exit codes that ShellUtils.shellExec is told to treat as success.
	 */
	private static final Integer[] SUCCESS_EXIT_CODE = { 0 };
	/**
	 * Key prefix of the numbered JVM argument entries in the ini file, as in vmarg.1=-Xmx2g.
	 */
	private static final String VMARG_TOKEN = "vmarg.";
	private static final long SIZE_1GB = 1024L * 1024L * 1024L;
	private static final String JVM_MEMORY_ARGS = "director.jvm.memoryArgs";
	/**
	 * Win32 error code that OpenService reports when the named service does not exist; it is
	 * compared with LastErrorException.getErrorCode.
	 */
	private static final int SERVICE_NOT_EXIST = 1060;
	/**
	 * Pause before the first start attempt, and the interval between status polls in stop.
	 */
	private static final int WINDOWS_SERVICE_COOLDOWN_DELAY = 2000; // 2s
	private static final int WINDOWS_SERVICE_RETRY_DELAY = 5000; // 5s
	private Logger logger;

	public WindowsServiceStrategy(Logger logger) {

		this.logger = logger;
	}
	/**
	 * A non-empty shellCmd selects command mode, where displayName, description and args are
	 * ignored and pathToExe is the program that runs the command. A null or empty shellCmd selects
	 * direct API calls, where pathToExe is the service binary.
	 */
	@Override public void install(String serviceName, String displayName, String description, String pathToExe,
								  String args, String shellCmd)
		throws ServiceManagerServiceException {

		if (shellCmd != null && !shellCmd.isEmpty()) { // command installMode

			doInstallCmdWay(serviceName, pathToExe, shellCmd);

		} else { // jna installMode

			doInstallWinapiWay(serviceName, displayName, description, pathToExe, args);
		}



	}
	@Override public void configureJvm(String iniPath, String jsonPath, String jsonJvmConfigPath)
		throws ServiceManagerServiceException {

		try {

			// JSON to INI serialization
			Gson gson = SerializationUtils.createGsonSerializer().create();
			File jsonFile = new File(jsonPath);
			JsonObject iniJsonObject =
				gson.fromJson(FileUtils.readFileToString(jsonFile, StandardCharsets.UTF_8), JsonObject.class);
			// jsonJvmConfigPath is a dotted path such as a.b.c, and it must end on a primitive
			// value holding the space-separated JVM arguments.
			String jvmArgsLine = resolve(iniJsonObject, jsonJvmConfigPath);

			String memoryArgs = resolveMemoryArg(iniJsonObject);
			jvmArgsLine += " " + memoryArgs;

			logger.info(Lang.get("services.windows.service.jvm.line", jvmArgsLine));

			File iniFile = new File(iniPath);

			String iniFileContent = FileUtils.readFileToString(iniFile, StandardCharsets.UTF_8);

			int jvmArgMaxNum = 0; // no jvm arg
			// lastIndexOf finds the textually last vmarg. key, and the digits between the prefix
			// and the following = are read as the count of existing entries.
			int jvmArgInitNum = iniFileContent.lastIndexOf(VMARG_TOKEN);
			if (jvmArgInitNum >= 0) {

				int jvmArgEndNum = iniFileContent.indexOf("=", jvmArgInitNum);
				String jvmArgStrNum = iniFileContent.substring(jvmArgInitNum + VMARG_TOKEN.length(), jvmArgEndNum);
				jvmArgMaxNum = Integer.parseInt(jvmArgStrNum);
			}

			// Existing numbered entries leave the file untouched. A lone vmarg.0 entry parses to
			// 0, so it still counts as no arguments.
			if (jvmArgMaxNum > 0) { // jvm arg already in ini

				logger.info(Lang.get("services.windows.service.skip.ini.modification"));
			} else {

				String[] jvmArguments = jvmArgsLine.split(" ");

				for (String jvmArgument : jvmArguments) {

					jvmArgMaxNum++;
					// For the line -Xss1m -Xmx2g this appends CRLF vmarg.1=-Xss1m and CRLF
					// vmarg.2=-Xmx2g, numbering from 1.
					iniFileContent += "\r\n" + VMARG_TOKEN + jvmArgMaxNum + "=" + jvmArgument;

				}


				// write ini
				FileUtils.writeStringToFile(iniFile, iniFileContent, StandardCharsets.UTF_8);

			}


		} catch (IOException e) {
			// Read and parse failures of either file surface as ServiceManagerServiceException.
			throw new ServiceManagerServiceException(e);
		}

	}
	private String resolve(JsonObject root, String treePath)
		throws ServiceManagerServiceException {

		// Walks the tree one key at a time: objects are descended into, a primitive ends the walk,
		// and anything else, including JSON null, throws.
		String[] pathNames = treePath.split("\\.");

		JsonObject lastObject = root;
		String value = null;

		for (String nodeName : pathNames) {

			if (lastObject == null) {

				throw new ServiceManagerServiceException("cannot find the supplied path in JSON file");
			}

			JsonElement el = lastObject.get(nodeName);

			if (el == null) {

				throw new ServiceManagerServiceException("null JSON node at " + nodeName);
			}

			if (el instanceof JsonObject) {

				lastObject = (JsonObject) el;

			} else if (el instanceof JsonPrimitive) {

				// Clearing lastObject makes any further path segment after a primitive fail with
				// the cannot-find message.
				value = el.getAsString();
				lastObject = null;

			} else {

				throw new ServiceManagerServiceException("unknown JSON node type " + el.getClass().getName());
			}

		}

		// The value of the last primitive reached, or getAsString on the final object when the
		// path ends on an object.
		return value != null ? value : lastObject.getAsString();
	}
	private void doInstallCmdWay(String serviceName, String executable, String shellCmd)
		throws ServiceManagerServiceException {

		try {

			logger.info(Lang.get("services.windows.service.cmd.way", executable, shellCmd));

			// Waits up to MAX_CREATE_WAIT_TIME for the command; any non-zero exit is then rejected
			// below.
			int exitValue = ShellUtils.shellExec(executable, null, shellCmd, MAX_CREATE_WAIT_TIME, SUCCESS_EXIT_CODE);

			if (exitValue != 0) {

				throw new ServiceManagerServiceException("Cannot create the service: " + serviceName + ". Exit code: "
					+ exitValue + "(hex: " + Integer.toHexString(exitValue) + ")");
			}

		} catch (Throwable e) {

			// Also catches the exception thrown just above, so callers always receive it wrapped
			// in a new ServiceManagerServiceException.
			throw new ServiceManagerServiceException(e);
		}

	}
	private void doInstallWinapiWay(String serviceName, String displayName, String description, String pathToExe,
									String args)
		throws ServiceManagerServiceException {

		Pointer hScm = null;
		Pointer hSvc = null;

		try {

			// A null or empty display name falls back to the service name.
			displayName = (displayName != null && !displayName.isEmpty()) ? displayName : serviceName;

			hScm = Advapi32.INSTANCE.OpenSCManager(null, null, Winsvc.SC_MANAGER_ALL_ACCESS);

			if (hScm == null) {
				throw new ServiceManagerServiceException("Cannot access SCManager.");
			}

			// add quotes so that a path containing spaces is taken as a single param
			String lpBinaryPathName = "\"" + pathToExe.replace("/", "\\") + "\"";
			// With pathToExe C:/Program Files/app/app.exe and args -run, the binary path becomes
			// "C:\Program Files\app\app.exe" -run.
			if (args != null && !args.isEmpty()) {
				lpBinaryPathName += " " + args;
			}

			// Registers a service that runs in its own process and starts automatically at boot;
			// the null arguments leave the load order group, dependencies and account unset.
			hSvc = Advapi32.INSTANCE.CreateService(hScm, serviceName, displayName, WINSVC.SERVICE_ALL_ACCESS,
				WinNT.SERVICE_WIN32_OWN_PROCESS, WINSVC.SERVICE_AUTO_START, WINSVC.SERVICE_ERROR_NORMAL,
				lpBinaryPathName, null, null, null, null, null);
			if (hSvc == null) {
				throw new ServiceManagerServiceException("Cannot create the service: " + serviceName);
			}

			Advapi32.SERVICE_DESCRIPTION info = new Advapi32.SERVICE_DESCRIPTION();
			info.lpDescription = description;

			Advapi32.INSTANCE.ChangeServiceConfig2(hSvc, Winsvc.SERVICE_CONFIG_DESCRIPTION, info);


			// Start delayed
			WINSVC.SERVICE_DELAYED_AUTO_START_INFO lpInfo =
				new WINSVC.SERVICE_DELAYED_AUTO_START_INFO();
			// Marks the automatic start as delayed, so the service starts after the other
			// automatic services; the result is only printed.
			lpInfo.fDelayedAutostart = 1; // true
			boolean delayedAutoStartSet =
				Advapi32.INSTANCE.ChangeServiceConfig2(hSvc, WINSVC.SERVICE_CONFIG_DELAYED_AUTO_START_INFO, lpInfo);

			System.out.println("Delayed auto start: " + delayedAutoStartSet);

			// Restart the service up to three times, one minute after each failure; reset the failure count after 60 seconds.
			WINSVC.SERVICE_FAILURE_ACTIONS lpFailureActions = new WINSVC.SERVICE_FAILURE_ACTIONS();
			WINSVC.SC_ACTION.ByReference lpsaActions = new WINSVC.SC_ACTION.ByReference();
			// toArray(3) lays three SC_ACTION structures out contiguously after lpsaActions, so
			// the native side can read cActions entries from that single pointer.
			WINSVC.SC_ACTION[] act =
				(WINSVC.SC_ACTION[]) lpsaActions.toArray(3);  // create all the elements in the memory segment.

			// Each restart waits 60000 ms.
			act[0].Type = Winsvc.SC_ACTION_RESTART;
			act[0].Delay = MAX_CREATE_WAIT_TIME;

			act[1].Type = Winsvc.SC_ACTION_RESTART;
			act[1].Delay = MAX_CREATE_WAIT_TIME;

			act[2].Type = Winsvc.SC_ACTION_RESTART;
			act[2].Delay = MAX_CREATE_WAIT_TIME;

			// 60000 / 1000 gives 60, since this field is in seconds while each action's Delay is
			// in milliseconds.
			lpFailureActions.dwResetPeriod = (MAX_CREATE_WAIT_TIME / 1000);
			lpFailureActions.lpCommand = null;
			lpFailureActions.lpRebootMsg = null;
			lpFailureActions.cActions = 3;
			lpFailureActions.lpsaActions = lpsaActions;
			Advapi32.INSTANCE.ChangeServiceConfig2(hSvc, WINSVC.SERVICE_CONFIG_FAILURE_ACTIONS, lpFailureActions);

		} catch (Throwable e) {

			throw new ServiceManagerServiceException(e);
		} finally {
			// Runs on success and failure alike; either handle may still be null here.
			close(hSvc, hScm);
		}


	}
	/**
	 * Any failure of the first attempt is printed, then after WINDOWS_SERVICE_RETRY_DELAY one more
	 * attempt is made, and its exception propagates to the caller.
	 */
	@Override public void start(String serviceName)
		throws ServiceManagerServiceException, InterruptedException {

		Thread.sleep(WINDOWS_SERVICE_COOLDOWN_DELAY);

		try {

			startService(serviceName);

		} catch (Throwable t) {
			t.printStackTrace();
			// make a second retry after a few seconds
			Thread.sleep(WINDOWS_SERVICE_RETRY_DELAY);
			startService(serviceName);
		}

	}
	private void startService(String serviceName)
		throws ServiceManagerServiceException {

		Pointer hScm = null;
		Pointer hSvc = null;

		try {

			hScm = Advapi32.INSTANCE.OpenSCManager(null, null, Winsvc.SC_MANAGER_ALL_ACCESS);

			if (hScm == null) {
				throw new ServiceManagerServiceException("Cannot access SCManager.");
			}

			hSvc = Advapi32.INSTANCE.OpenService(hScm, serviceName, WINSVC.SERVICE_ALL_ACCESS);

			if (hSvc == null) {
				throw new ServiceManagerServiceException("Cannot open the service: " + serviceName);
			}

			// StartService is called with no service arguments.
			boolean isOk = Advapi32.INSTANCE.StartService(hSvc, 0, null);

			if (!isOk) {
				throw new ServiceManagerServiceException("Cannot start the service: " + serviceName);
			}

		} catch (Throwable e) {

			throw new ServiceManagerServiceException(e);
		} finally {
			close(hSvc, hScm);
		}


	}
	/**
	 * A service that does not exist, or is already stopped, returns without error; otherwise the
	 * stop control is sent and the status is polled until stopped or the timeout passes.
	 */
	@Override public void stop(String serviceName)
		throws ServiceManagerServiceException {

		Pointer hScm = null;
		Pointer hSvc = null;

		try {

			hScm = Advapi32.INSTANCE.OpenSCManager(null, null, Winsvc.SC_MANAGER_ALL_ACCESS);

			if (hScm == null) {
				throw new ServiceManagerServiceException("Cannot access SCManager.");
			}

			try {
				hSvc = Advapi32.INSTANCE.OpenService(hScm, serviceName, WINSVC.SERVICE_ALL_ACCESS);
			} catch (LastErrorException e) {

				// Only the does-not-exist code is tolerated; any other error is rethrown and
				// wrapped by the outer catch.
				if (e.getErrorCode() == SERVICE_NOT_EXIST) {
					// The service does not exist, we can ignore this because we are
					// stopping it anyway!

					e.printStackTrace();
					return;
				} else {
					throw e;
				}

			}

			if (hSvc == null) {
				throw new ServiceManagerServiceException("Cannot open the service: " + serviceName);
			}

			if (isServiceStopped(hSvc))
				return;

			Advapi32.SERVICE_STATUS lastStatus = new Advapi32.SERVICE_STATUS();

			boolean isOk = Advapi32.INSTANCE.ControlService(hSvc, Winsvc.SERVICE_CONTROL_STOP, lastStatus);

			if (!isOk) {
				throw new ServiceManagerServiceException("Cannot stop the service: " + serviceName);
			}

			// SERVICE_CONTROL_STOP does not mean that the service is stopped, so poll
			// the service status until SERVICE_STOPPED is returned.
			int i = 0;
			// Checks at i = 0, 2000, … 118000 ms, which is 60 checks with a 2 s sleep after each.
			// Status errors are printed and polling continues.
			do {
				try {
					if (isServiceStopped(hSvc))
						return;
				} catch (Throwable e) {
					e.printStackTrace();
				}
				i += WINDOWS_SERVICE_COOLDOWN_DELAY;
				Thread.sleep(WINDOWS_SERVICE_COOLDOWN_DELAY);
			} while (i < MAX_STOP_WAIT_TIME);

			// Maximum timeout expired and the service is still not SERVICE_STOPPED
			throw new ServiceManagerServiceException(
				MessageFormat.format("The stop signal was sent, but the \"{0}\" service did not stop in {1}s",
					serviceName, MAX_STOP_WAIT_TIME / 1000));

		} catch (Throwable e) {

			throw new ServiceManagerServiceException(e);
		} finally {
			close(hSvc, hScm);
		}


	}
	/**
	 * Uses the two-call pattern: the first query passes no buffer and only fills dwBytesNeeded
	 * with the size that the second query needs.
	 */
	private boolean isServiceStopped(Pointer hSvc) {

		IntByReference dwBytesNeeded = new IntByReference();
		Advapi32.INSTANCE
			.QueryServiceStatusEx(hSvc, WINSVC.SC_STATUS_PROCESS_INFO, null, 0, dwBytesNeeded /*out*/);

		Winsvc.SERVICE_STATUS_PROCESS lpStatus = new Winsvc.SERVICE_STATUS_PROCESS(dwBytesNeeded.getValue());
		boolean isOK = Advapi32.INSTANCE
			.QueryServiceStatusEx(hSvc, WINSVC.SC_STATUS_PROCESS_INFO, lpStatus, lpStatus.size(),
				dwBytesNeeded /*out*/);
		// A failed query reports not stopped, so stop keeps polling instead of returning early.
		if (!isOK) {
			return false;
		} else if (lpStatus.dwCurrentState == Winsvc.SERVICE_STOPPED) {
			return true;
		} else {
			return false;
		}

	}
	/**
	 * Command mode runs the removal command only when the service exists; API mode always goes to
	 * doDeleteWinapiWay, which handles a missing service itself.
	 */
	@Override public void delete(String serviceName, String pathToExe, String args, String shellCmd)
		throws ServiceManagerServiceException {

		if (shellCmd != null && !shellCmd.isEmpty()) { // command installMode

			if (serviceExists(serviceName)) {

				doDeleteCmdWay(serviceName, pathToExe, shellCmd);
			}

		} else { // jna installMode

			doDeleteWinapiWay(serviceName);
		}

	}
	/**
	 * The stop attempt is best-effort: its failures are printed and the removal command still
	 * runs, with its own 60 s timeout.
	 */
	private void doDeleteCmdWay(String serviceName, String executable, String shellCmd)
		throws ServiceManagerServiceException {

		try {

			try {

				stop(serviceName);

			} catch (Throwable t) {
				t.printStackTrace();
			}

			int exitValue =
				ShellUtils.shellExec(executable, null, shellCmd, MAX_DELETE_WAIT_TIME, SUCCESS_EXIT_CODE);

			if (exitValue != 0) {

				throw new ServiceManagerServiceException("Cannot delete the service: " + serviceName + ". Exit code: "
					+ exitValue + "(hex: " + Integer.toHexString(exitValue) + ")");
			}

		} catch (Throwable e) {

			throw new ServiceManagerServiceException(e);
		}


	}
	/**
	 * Opens the service to confirm it exists before stopping and deleting it; a missing service
	 * returns quietly.
	 */
	private void doDeleteWinapiWay(String serviceName)
		throws ServiceManagerServiceException {


		Pointer hScm = null;
		Pointer hSvc = null;

		try {

			hScm = Advapi32.INSTANCE.OpenSCManager(null, null, Winsvc.SC_MANAGER_ALL_ACCESS);

			if (hScm == null) {
				throw new ServiceManagerServiceException("Cannot access SCManager.");
			}

			try {
				hSvc = Advapi32.INSTANCE.OpenService(hScm, serviceName, WINSVC.SERVICE_ALL_ACCESS);
			} catch (LastErrorException e) {

				if (e.getErrorCode() == SERVICE_NOT_EXIST) {
					// The service did not exist, we can ignore this because we are
					// deleting it anyway!

					e.printStackTrace();
					return;
				} else {
					throw e;
				}

			}

			if (hSvc == null) {
				throw new ServiceManagerServiceException("Cannot open the service: " + serviceName);
			}

			try {

				// stop opens its own handles, so the handle held here stays valid for
				// DeleteService; stop failures are printed and deletion goes ahead.
				stop(serviceName);

			} catch (Throwable t) {
				t.printStackTrace();
			}

			// DeleteService marks the service for deletion, and Windows removes it once all
			// handles to it are closed, including the one closed in finally.
			boolean isOk = Advapi32.INSTANCE.DeleteService(hSvc);

			if (!isOk) {
				throw new ServiceManagerServiceException("Cannot delete the service: " + serviceName);
			}

		} catch (Throwable e) {

			throw new ServiceManagerServiceException(e);
		} finally {
			close(hSvc, hScm);
		}

	}
	private boolean serviceExists(String serviceName)
		throws ServiceManagerServiceException {

		Pointer hScm = null;
		Pointer hSvc = null;

		try {

			hScm = Advapi32.INSTANCE.OpenSCManager(null, null, Winsvc.SC_MANAGER_ALL_ACCESS);

			if (hScm == null) {
				throw new ServiceManagerServiceException("Cannot access SCManager.");
			}

			try {
				hSvc = Advapi32.INSTANCE.OpenService(hScm, serviceName, WINSVC.SERVICE_ALL_ACCESS);
			} catch (LastErrorException e) {

				if (e.getErrorCode() == SERVICE_NOT_EXIST) {
					// The service did not exist
					return false;
				} else {
					throw e;
				}

			}

			// Reached whenever OpenService returns without the does-not-exist error.
			return true;

		} catch (Throwable e) {

			throw new ServiceManagerServiceException(e);
		} finally {
			close(hSvc, hScm);
		}

	}
	/**
	 * Closes the service handle before the manager handle it was opened from; null checks let it
	 * run after partial opens.
	 */
	private void close(Pointer hSvc, Pointer hScm) {

		if (hSvc != null) {
			Advapi32.INSTANCE.CloseServiceHandle(hSvc);
		}

		if (hScm != null) {
			Advapi32.INSTANCE.CloseServiceHandle(hScm);
		}

	}
	/**
	 * Boundaries are inclusive: exactly 1 GB gives MIN, 6 GB gives GB2, 10 GB gives GB4, and more
	 * than 16 GB gives GB8.
	 */
	private JVM_MEMORY_ARGS_MAX_SIZE getJvmArgMaxSize(long totalPhysicalMemorySize) {

		JVM_MEMORY_ARGS_MAX_SIZE profileName;
		if (totalPhysicalMemorySize <= SIZE_1GB) {

			profileName = JVM_MEMORY_ARGS_MAX_SIZE.MIN;
		} else if (totalPhysicalMemorySize <= 2 * SIZE_1GB) {

			profileName = JVM_MEMORY_ARGS_MAX_SIZE.MB512;
		} else if (totalPhysicalMemorySize <= 3 * SIZE_1GB) {

			profileName = JVM_MEMORY_ARGS_MAX_SIZE.MB768;
		} else if (totalPhysicalMemorySize <= 4 * SIZE_1GB) {

			// Both the range from 3 to 4 GB and the range from 4 to 8 GB select GB2.
			profileName = JVM_MEMORY_ARGS_MAX_SIZE.GB2;
		} else if (totalPhysicalMemorySize <= 8 * SIZE_1GB) {

			profileName = JVM_MEMORY_ARGS_MAX_SIZE.GB2;
		} else if (totalPhysicalMemorySize <= 12 * SIZE_1GB) {

			profileName = JVM_MEMORY_ARGS_MAX_SIZE.GB4;
		} else if (totalPhysicalMemorySize <= 16 * SIZE_1GB) {

			profileName = JVM_MEMORY_ARGS_MAX_SIZE.GB6;
		} else {

			profileName = JVM_MEMORY_ARGS_MAX_SIZE.GB8;
		}

		return profileName;
	}
	private String resolveMemoryArg(JsonObject iniJsonObject)
		throws ServiceManagerServiceException {

		OperatingSystemMXBean os = (OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
		long totalPhysicalMemorySize = os.getTotalPhysicalMemorySize();

		JVM_MEMORY_ARGS_MAX_SIZE jvmArgMaxSize = getJvmArgMaxSize(totalPhysicalMemorySize);

		// For a 10 GB machine the path is director.jvm.memoryArgs.GB4, which resolve reads as
		// nested director, jvm and memoryArgs objects holding a GB4 string.
		String jsonPath =
			String.format("%s.%s", JVM_MEMORY_ARGS, jvmArgMaxSize.toString());
		String memoryStr =
			resolve(iniJsonObject, jsonPath);

		logger.info(Lang.get("services.windows.service.memory.detected", totalPhysicalMemorySize, memoryStr));

		return memoryStr;

	}

	/**
	 * Constant names are used as the final key of the JSON memory path, so renaming one changes
	 * which JSON entry is read.
	 */
	private enum JVM_MEMORY_ARGS_MAX_SIZE {

		MIN,
		MB512,
		MB768,
		GB1,
		GB2,
		GB4,
		GB6,
		GB8
	}
}
