package com.jalroza.inventory;

public final class R {
	public static final class attr {
	}

	public static final class color {
		public static final int app_icon_background = 0x7f060000;
	}

	public static final class drawable {
		public static final int app_icon = 0x7f020000;
		public static final int app_icon_brand = 0x7f020001;
		public static final int app_icon_foreground = 0x7f020002;
	}

	public static final class mipmap {
		public static final int app_icon = 0x7f030000;
		public static final int app_icon_round = 0x7f030001;
	}

	public static final class raw {
		public static final int xincheng_remote_root = 0x7f050000;
	}

	public static final class string {
		public static final int app_name = 0x7f070000;
	}

	public static final class xml {
		public static final int network_security_config = 0x7f040000;
	}
}
