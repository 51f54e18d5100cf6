package net.fenvorio.mysteryspell.drogo.resources;

public final class R {
    private R() {} 

    public static final class dimen {

		public static final int page_loading_textview_textsize = 2131034242;

		private dimen() {}
	}
    public static final class drawable {
    	public static final int dialog_full_holo_light=2131099786;
    	public static final int notify=2131099806;
    	public static final int progressbar_middle=2131099808;
    	public static final int tw_widget_progressbar_effect_holo_light=2131099811;
    	public static final int tw_widget_progressbar_holo_light=2131099812;

    	private drawable() {}
	}
    public static final class layout {
		public static final int progress_dialog=2131361848;

		private layout() {}
	}
    public static final class id {
		public static final int body = 2131165254; 
		public static final int message = 2131165338;

		private id() {}
	}
    public static final class style {
		public static final int AppTheme        = 0x7f0d0006;
		public static final int AppBaseTheme    = 0x7f0d0005;
		public static final int IapProgressBar = 2131558568;
		public static final int Theme_Empty = 2131558678;

		private style() {}
    }
    
    public static final class string {
			public static final int IDS_SAPPS_BODY_WAITING_ING = 0x7f0c0005;
			public static final int IDS_SAPPS_HEADER_ITEM_PURCHASED = 0x7f0c0006;
			public static final int IDS_SAPPS_POP_ALREADY_PURCHASED = 0x7f0c0007;
			public static final int IDS_SAPPS_POP_AN_ERROR_OCCURRED_WHILE_RESETTING_SAMSUNG_IN_APP_PURCHASE = 0x7f0c0008;
			public static final int IDS_SAPPS_POP_AN_INVALID_VALUE_HAS_BEEN_PROVIDED_FOR_SAMSUNG_IN_APP_PURCHASE = 0x7f0c0009;
			public static final int IDS_SAPPS_POP_AN_UNEXPECTED_ERROR_HAS_OCCURRED_SAMSUNG_ACCOUNT_AUTHENTICATION_HAS_BEEN_CANCELLED = 0x7f0c000a;
			public static final int IDS_SAPPS_POP_A_NEW_VERSION_OF_SAMSUNG_IN_APP_PURCHASE_IS_AVAILABLE_UPDATE_Q = 0x7f0c000b;
			public static final int IDS_SAPPS_POP_NETWORK_UNAVAILABLE = 0x7f0c000c;
			public static final int IDS_SAPPS_POP_PAYMENT_CANCELLED = 0x7f0c000d;
			public static final int IDS_SAPPS_POP_PRODUCT_DOES_NOT_EXIST_IN_THIS_STORE = 0x7f0c000e;
			public static final int IDS_SAPPS_POP_SAMSUNG_IN_APP_PURCHASE = 0x7f0c000f;
			public static final int IDS_SAPPS_POP_SAMSUNG_IN_APP_PURCHASE_NEEDS_TO_BE_UPDATED = 0x7f0c0010;
			public static final int IDS_SAPPS_POP_TO_PURCHASE_ITEMS_YOU_NEED_TO_INSTALL_SAMSUNG_IN_APP_PURCHASE_INSTALL_Q = 0x7f0c0011;
			public static final int IDS_SAPPS_POP_UNKNOWN_ERROR_OCCURRED = 0x7f0c0012;
			public static final int IDS_SAPPS_POP_YOUR_PURCHASE_VIA_SAMSUNG_IN_APP_PURCHASE_IS_INVALID_A_FAKE_APPLICATION_HAS_BEEN_DETECTED_CHECK_THE_APP_MSG = 0x7f0c0013;
			public static final int dlg_msg_payment_success = 0x7f0c005a;

			private string() {}
    }
    
    public static final class xml {
		public static final int my_backup_rules = 2131689472;

		private xml() {}
	}

	
}
