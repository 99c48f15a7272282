package com.velvirex.plugin;

/**
 * Include for resource R.string.app_name
 */
public final class R {
	
	private R() {};

	public final static class string {
		private string() {};
		public final static int app_name = 2130968576;
    }
}
