package com.company.product.installer.services.shell.windows.winapi;

import com.sun.jna.Structure;
import com.sun.jna.win32.W32APITypeMapper;

/**
 * Constants and structures from winsvc.h (and winnt.h) that WindowsServiceStrategy uses.
 */
public interface WINSVC {

	int SERVICE_ALL_ACCESS = 0xF01FF;

	int SERVICE_AUTO_START = 0x00000002;

	int SERVICE_ERROR_NORMAL = 0x00000001;

	/**
	 * This InfoLevel makes QueryServiceStatusEx fill a SERVICE_STATUS_PROCESS.
	 */
	int SC_STATUS_PROCESS_INFO = 0;

	/**
	 * This dwInfoLevel of ChangeServiceConfig2 takes SERVICE_FAILURE_ACTIONS.
	 */
	int SERVICE_CONFIG_FAILURE_ACTIONS = 2;

	/**
	 * This dwInfoLevel of ChangeServiceConfig2 takes SERVICE_DELAYED_AUTO_START_INFO.
	 */
	int SERVICE_CONFIG_DELAYED_AUTO_START_INFO = 3;

	@Structure.FieldOrder({ "fDelayedAutostart" })
	class SERVICE_DELAYED_AUTO_START_INFO extends Structure {

		// A nonzero value delays the start; it applies only to SERVICE_AUTO_START services.
		public int fDelayedAutostart; // BOOL
	}

	/**
	 * lpsaActions points to cActions SC_ACTION entries that lie next to each other in memory.
	 */
	@Structure.FieldOrder({ "dwResetPeriod", "lpRebootMsg", "lpCommand", "cActions", "lpsaActions" })
	class SERVICE_FAILURE_ACTIONS extends Structure {

		// This is the number of seconds without failure after which the failure count resets to
		// zero.
		public int dwResetPeriod;
		public String lpRebootMsg;
		public String lpCommand;
		public int cActions;
		public SC_ACTION.ByReference lpsaActions;

		public SERVICE_FAILURE_ACTIONS() {

			super(W32APITypeMapper.UNICODE);
		}
	}

	@Structure.FieldOrder({ "Type", "Delay" })
	class SC_ACTION extends Structure {

		public int Type;
		// This is the number of milliseconds to wait before the action runs.
		public int Delay;

		public static class ByReference extends SC_ACTION implements Structure.ByReference {
		}
	}
}
