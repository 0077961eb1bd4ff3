package com.company.product.installer.services.shell.windows;

import com.company.product.installer.services.config.dto.Product;
import com.company.product.installer.services.config.dto.SupportedOs;
import com.company.product.installer.services.shell.ShellService;
import com.company.product.installer.services.shell.ShellServiceException;
import com.company.product.installer.services.shell.call.OsSupportedResponse;
import com.company.product.installer.services.shell.model.RegistryKeyDefinition;
import com.company.product.installer.services.shell.model.ShortcutDefinition;
import com.company.product.installer.services.shell.windows.winapi.Goodies32;
import com.company.product.installer.services.shell.windows.winapi.Shell32Custom;
import com.sun.jna.LastErrorException;
import com.sun.jna.platform.win32.Advapi32Util;
import com.sun.jna.platform.win32.KnownFolders;
import com.sun.jna.platform.win32.Shell32Util;
import com.sun.jna.platform.win32.ShlObj;
import com.sun.jna.platform.win32.WinNT;
import com.sun.jna.platform.win32.WinReg;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

/**
 * Windows shell operations: Shell32 and the selfdestruct library through JNA, the registry through
 * jna-platform, and cmd/icacls as child processes. Win32 failures (LastErrorException, which
 * Win32Exception extends) are wrapped in ShellServiceException.
 */
public class WindowsShellStrategy implements ShellService {

	/**
	 * This is relative to HKLM; each product's entry is the subkey named by its uuid.
	 */
	private static final String UNINSTALL_KEY = "SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Uninstall";
	/**
	 * This show-window value makes a shortcut open its window at normal size.
	 */
	private static final int SW_SHOWNORMAL = 1;

	private List<SupportedOs> supportedOs;

	private Logger logger;

	public WindowsShellStrategy(List<SupportedOs> supportedOs, Logger logger) {
		this.supportedOs = supportedOs;
		this.logger = logger;
	}

	@Override
	public boolean hasAdminPermissions() throws ShellServiceException {
		try {
			// A failing JNA call surfaces as LastErrorException.
			return Shell32Custom.INSTANCE.IsUserAnAdmin();
		} catch (LastErrorException e) {
			throw new ShellServiceException(e);
		}
	}

	/**
	 * The 64-bit Program Files folder. ProgramW6432 names it even to a 32-bit JVM; it is missing
	 * only on 32-bit Windows, where the known folder is the one Program Files.
	 */
	@Override
	public String getDefaultInstallationFolder() throws ShellServiceException {
		String programFiles = System.getenv("ProgramW6432");
		if (programFiles != null) {
			return programFiles;
		}
		try {
			return Shell32Util.getKnownFolderPath(KnownFolders.FOLDERID_ProgramFiles);
		} catch (LastErrorException e) {
			throw new ShellServiceException(e);
		}
	}

	@Override
	public String getMostFreeSizeVolume() throws ShellServiceException {
		// The root with the most usable space wins, so D:\ with 500 GB beats C:\ with 50 GB. A
		// drive that cannot be read reports 0.
		return Arrays.stream(File.listRoots())
			.max(Comparator.comparingLong(File::getUsableSpace))
			.orElseThrow(() -> new ShellServiceException("No volume found"))
			.getAbsolutePath();
	}

	@Override
	public File createAllUsersProgramFolder(String name) throws ShellServiceException {
		// CSIDL_COMMON_PROGRAMS is the Start menu Programs folder shared by all users. An existing
		// folder is reused, and mkdirs also creates missing parents.
		File folder = new File(getFolderPath(ShlObj.CSIDL_COMMON_PROGRAMS), name);
		if (!folder.isDirectory() && !folder.mkdirs()) {
			throw new ShellServiceException("Cannot create the program folder: " + folder);
		}
		return folder;
	}

	/**
	 * Removes the folder with the shortcuts in it; a folder that does not exist is no error.
	 */
	@Override
	public void deleteAllUsersProgramFolder(String name) throws ShellServiceException {
		try {
			FileUtils.deleteDirectory(new File(getFolderPath(ShlObj.CSIDL_COMMON_PROGRAMS), name));
		} catch (IOException e) {
			throw new ShellServiceException(e);
		}
	}

	/**
	 * The target is installFolder\exec followed by the arguments; the icon is the shortcut's own
	 * icon file, or else the target exe.
	 */
	@Override
	public void createShortcut(ShortcutDefinition sd) throws ShellServiceException {
		String exe = new File(sd.getInstallFolder(), sd.getExec()).getAbsolutePath();
		// One space joins exe and arguments; null or empty arguments leave the bare exe path.
		String target = StringUtils.isEmpty(sd.getArguments()) ? exe : exe + " " + sd.getArguments();
		String icon = StringUtils.isEmpty(sd.getIcon()) ? exe : new File(sd.getInstallFolder(), sd.getIcon()).getAbsolutePath();

		int result;
		try {
			result = Goodies32.INSTANCE.createShortcut(sd.getDisplay(), sd.getShortcutFileFolder().getAbsolutePath(),
				SW_SHOWNORMAL, sd.getInstallFolder().getAbsolutePath(), target, sd.getDescription(), icon);
		} catch (LastErrorException e) {
			throw new ShellServiceException(e);
		}
		// The library reports success as 0; any other number is its error code, which goes into
		// the message.
		if (result != 0) {
			throw new ShellServiceException("Cannot create the shortcut " + sd.getDisplay() + " (error " + result + ")");
		}
		logger.info("Shortcut created: " + sd.getDisplay() + " in " + sd.getShortcutFileFolder());
	}

	@Override
	public void deleteShortcut(ShortcutDefinition sd) throws ShellServiceException {
		try {
			// The file name is the display name plus .lnk, as createShortcut writes it; a missing
			// file is no error.
			Files.deleteIfExists(new File(sd.getShortcutFileFolder(), sd.getDisplay() + ".lnk").toPath());
		} catch (IOException e) {
			throw new ShellServiceException(e);
		}
	}

	/**
	 * Starts a cmd that polls every second until this JVM has exited, then removes the folder. It
	 * runs from the temp folder, so that its working folder does not keep the folder in use. ping
	 * waits instead of timeout, which fails at once when its input is not a console.
	 */
	@Override
	public void selfdestruct(String folderPath) {
		long pid = ProcessHandle.current().pid();
		// for /l with step 0 loops forever. Each round, tasklist filtered by the pid is searched
		// for that pid; once find fails, the folder is removed and cmd exits. ping -n 2 to
		// localhost waits about one second. A single % works because this runs through cmd /c, not
		// from a batch file.
		String command = "for /l %i in (0,0,1) do @((tasklist /FI \"PID eq " + pid + "\" | find \"" + pid
			+ "\" >nul || (rmdir /s /q \"" + folderPath + "\" & exit)) & ping -n 2 127.0.0.1 >nul)";
		try {
			logger.info("Self-destruct of " + folderPath + " once process " + pid + " has exited");
			// The process is started and never waited on, because it must outlive this JVM. Its
			// output is discarded, so no pipe fills up without a reader.
			new ProcessBuilder("cmd", "/c", command)
				.directory(new File(System.getProperty("java.io.tmpdir")))
				.redirectOutput(ProcessBuilder.Redirect.DISCARD)
				.redirectError(ProcessBuilder.Redirect.DISCARD)
				.start();
		} catch (IOException e) {
			// If the process fails to start, the folder is left in place and the caller is not
			// told.
			e.printStackTrace();
		}
	}

	@Override
	public String getAllUsersDesktopFolder() throws ShellServiceException {
		return getFolderPath(ShlObj.CSIDL_COMMON_DESKTOPDIRECTORY);
	}

	@Override
	public String getRootOsPath() throws ShellServiceException {
		// The value is only the drive, for example C:, with no trailing backslash. It is null when
		// the variable is unset.
		return System.getenv("SystemDrive");
	}

	@Override
	public List<Integer> areTcpIpPortsAvailable(List<Integer> ports) throws ShellServiceException {
		List<Integer> unavailable = new ArrayList<>();
		for (Integer port : ports) {
			try {
				// A port counts as free when a ServerSocket can bind to it, and the socket is
				// closed at once. Any IOException marks the port unavailable, and an empty list
				// gives an empty result.
				new ServerSocket(port).close();
			} catch (IOException e) {
				unavailable.add(port);
			}
		}
		return unavailable;
	}

	/**
	 * Writes the Add/Remove Programs entry in the 64-bit view; values the product leaves null are
	 * skipped.
	 */
	@Override
	public void createOrUpdateRegistrationInfo(Product product, File deploymentPath, ShortcutDefinition uninstallShortcutDefinition) throws ShellServiceException {
		ShortcutDefinition usd = uninstallShortcutDefinition;
		String uninstallString = "\"" + new File(usd.getInstallFolder(), usd.getExec()).getAbsolutePath() + "\""
			+ (StringUtils.isEmpty(usd.getArguments()) ? "" : " " + usd.getArguments());

		// Insertion order is the write order. Null values are skipped below, so on an update any
		// older value under a skipped name stays in place.
		Map<String, String> values = new LinkedHashMap<>();
		values.put("DisplayName", product.getName());
		values.put("DisplayVersion", product.getVersion());
		values.put("Publisher", product.getCompany());
		values.put("DisplayIcon", StringUtils.isEmpty(product.getIcon()) ? null : new File(deploymentPath, product.getIcon()).getAbsolutePath());
		values.put("InstallLocation", deploymentPath.getAbsolutePath());
		values.put("UninstallString", uninstallString);
		values.put("URLInfoAbout", product.getUrl());
		values.put("HelpLink", product.getHelpLink());
		values.put("Contact", product.getContact());
		values.put("Comments", product.getComment());

		String key = UNINSTALL_KEY + "\\" + product.getUuid();
		try {
			// An existing key is opened as it is, so this call also serves updates.
			// KEY_WOW64_64KEY writes to the 64-bit view even from a 32-bit JVM.
			Advapi32Util.registryCreateKey(WinReg.HKEY_LOCAL_MACHINE, key, WinNT.KEY_WOW64_64KEY);
			for (Map.Entry<String, String> value : values.entrySet()) {
				if (value.getValue() != null) {
					Advapi32Util.registrySetStringValue(WinReg.HKEY_LOCAL_MACHINE, key, value.getKey(), value.getValue(),
						WinNT.KEY_WOW64_64KEY);
				}
			}
			// NoModify and NoRepair set to 1 hide Modify and Repair for this entry in Add/Remove
			// Programs.
			Advapi32Util.registrySetIntValue(WinReg.HKEY_LOCAL_MACHINE, key, "NoModify", 1, WinNT.KEY_WOW64_64KEY);
			Advapi32Util.registrySetIntValue(WinReg.HKEY_LOCAL_MACHINE, key, "NoRepair", 1, WinNT.KEY_WOW64_64KEY);
		} catch (LastErrorException e) {
			throw new ShellServiceException(e);
		}
		logger.info("Registration info written: HKLM\\" + key);
	}

	@Override
	public void deleteRegistrationInfo(Product product) throws ShellServiceException {
		try {
			// The key is checked first, so a missing entry is no error. registryDeleteKey takes
			// the parent key and the subkey name separately.
			if (Advapi32Util.registryKeyExists(WinReg.HKEY_LOCAL_MACHINE, UNINSTALL_KEY + "\\" + product.getUuid(),
				WinNT.KEY_WOW64_64KEY)) {
				Advapi32Util.registryDeleteKey(WinReg.HKEY_LOCAL_MACHINE, UNINSTALL_KEY, product.getUuid(),
					WinNT.KEY_WOW64_64KEY);
			}
		} catch (LastErrorException e) {
			throw new ShellServiceException(e);
		}
	}

	/**
	 * The OS is supported when an entry has the name of os.name, and the bitness when such an entry
	 * allows the bitness of Windows itself (not of this JVM).
	 */
	@Override
	public OsSupportedResponse isOsSupported() throws ShellServiceException {
		String osName = System.getProperty("os.name");
		// PROCESSOR_ARCHITEW6432 is set only for a 32-bit process on 64-bit Windows, where
		// PROCESSOR_ARCHITECTURE reads x86. Together they give Windows' own bitness, such as AMD64
		// or ARM64.
		boolean x64 = StringUtils.contains(System.getenv("PROCESSOR_ARCHITEW6432"), "64")
			|| StringUtils.contains(System.getenv("PROCESSOR_ARCHITECTURE"), "64");

		boolean osSupported = false;
		boolean bitnessSupported = false;
		if (supportedOs != null) {
			for (SupportedOs os : supportedOs) {
				// Several entries may share a name, and the bitness counts as supported when any
				// of them allows it. A null supportedOs supports nothing.
				if (osName.equalsIgnoreCase(os.getName())) {
					osSupported = true;
					bitnessSupported |= x64 ? os.isX64() : os.isX32();
				}
			}
		}
		return new OsSupportedResponse(osSupported, bitnessSupported);
	}

	@Override
	public void createOrUpdateRegistryInfo(RegistryKeyDefinition rkd, boolean modifyPathOn64bit) throws ShellServiceException {
		// 0 keeps this process's own registry view. For a 32-bit JVM on 64-bit Windows, keys under
		// SOFTWARE are then redirected to the 32-bit view.
		int wow64 = modifyPathOn64bit ? WinNT.KEY_WOW64_64KEY : 0;
		WinReg.HKEY root = WinReg.HKEY_LOCAL_MACHINE; // HKLM is the only root
		try {
			Advapi32Util.registryCreateKey(root, rkd.getPath(), wow64);
			switch (rkd.getType()) {
			// DWORD and QWORD values are parsed from text, and a non-number such as "abc" becomes
			// a ShellServiceException. The key is created before parsing, so it still exists after
			// that failure.
			case DWORD -> Advapi32Util.registrySetIntValue(root, rkd.getPath(), rkd.getKey(), Integer.parseInt(rkd.getValue()), wow64);
			case QWORD -> Advapi32Util.registrySetLongValue(root, rkd.getPath(), rkd.getKey(), Long.parseLong(rkd.getValue()), wow64);
			case STRING -> Advapi32Util.registrySetStringValue(root, rkd.getPath(), rkd.getKey(), rkd.getValue(), wow64);
			}
		} catch (LastErrorException | NumberFormatException e) {
			throw new ShellServiceException(e);
		}
	}

	/**
	 * Inheritance off, full control for Administrators (S-1-5-32-544) and SYSTEM (S-1-5-18) only.
	 */
	@Override
	public void setupRestrictedPermissions(String normalizedPath) throws IOException {
		// /inheritance:r removes inherited entries, and /grant:r replaces grants rather than
		// adding to them. (OI)(CI) passes the grants on to files and subfolders, and F is full
		// control. The * marks a SID, so the names do not depend on the Windows language.
		icacls(normalizedPath, "/inheritance:r", "/grant:r", "*S-1-5-32-544:(OI)(CI)F", "/grant:r", "*S-1-5-18:(OI)(CI)F");
	}

	@Override
	public void setupNormalPermissions(String normalizedPath) throws IOException {
		// /reset replaces the entries with inherited defaults, on the folder and, with /T, on
		// everything below it.
		icacls(normalizedPath, "/reset", "/T");
	}

	private String getFolderPath(int csidl) throws ShellServiceException {
		try {
			return Shell32Util.getFolderPath(csidl);
		} catch (LastErrorException e) {
			throw new ShellServiceException(e);
		}
	}

	private void icacls(String path, String... options) throws IOException {
		// Each option is a separate argument, so no shell parses the command line.
		List<String> command = new ArrayList<>(List.of("icacls", path));
		command.addAll(Arrays.asList(options));
		logger.info("Running " + command);

		// stderr is merged into stdout, so icacls' error text also reaches the failure message.
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		// Read to the end, so that a long /T listing cannot fill the pipe and block icacls.
		String output = new String(process.getInputStream().readAllBytes(), Charset.defaultCharset());
		int exitCode;
		try {
			exitCode = process.waitFor();
		} catch (InterruptedException e) {
			// The interrupt flag is restored for callers before the interruption becomes an
			// IOException.
			Thread.currentThread().interrupt();
			throw new IOException(e);
		}
		// Any nonzero exit counts as failure, and the merged output goes into the message.
		if (exitCode != 0) {
			throw new IOException("icacls failed on " + path + " (exit code " + exitCode + "): " + output.trim());
		}
	}
}
