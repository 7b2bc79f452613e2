/*
 * Describes how the workflow user interface was launched: one of five modes, each with a fixed
 * integer code, plus the operation name that only the QuickRun constructor sets.
 */
package com.selmevik.workflow.ui;

public class InterfaceMode {
	public enum Mode {
		DESIGNER {
			@Override
			public int toInt() {
				return 0;
			}
		},
		EXECUTION {
			@Override
			public int toInt() {
				return 1;
			}
		},
		QUICKRUN {
			@Override
			public int toInt() {
				return 2;
			}
		},
		LICENCE {
			@Override
			public int toInt() {
				return 3;
			}
		},
		UNATTENDED {
			@Override
			public int toInt() {
				return 4;
			}
		};

		public abstract int toInt();

		/**
		 * Inverse of toInt: for example 2 maps to QUICKRUN, and any value outside 0 to 4 returns
		 * null.
		 */
		public static Mode fromInt(int i) {
			switch (i) {
				case 0:
					return DESIGNER;
				case 1:
					return EXECUTION;
				case 2:
					return QUICKRUN;
				case 3:
					return LICENCE;
				case 4:
					return UNATTENDED;
			}
			return null;
		}
	}
	private Mode mode;
	private String quickRunOperation;

	/**
	 * An unknown code leaves mode null, and quickRunOperation stays null in every mode built this
	 * way.
	 */
	public InterfaceMode(int mode) {
		this.mode = Mode.fromInt(mode);
	}
	
	public InterfaceMode(String quickRunOperation) {
		mode = Mode.QUICKRUN;
		this.quickRunOperation = quickRunOperation;		
	}

	/**
	 * Get mode
	 */
	public Mode getMode() {
		return mode;
	}

	/**
	 * Get QuickRun operation name
	 */
	public String getQuickRunOperation() {
		return quickRunOperation;
	}
}
