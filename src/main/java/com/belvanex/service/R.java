package com.belvanex.service;

public final class R {
	private R() {
	}

	public static final class string {
		public static final int NanoW_B_0_3_GOOD = 2131623940;
		public static final int NanoW_B_0_3_NORMAL = 2131623941;
		public static final int NanoW_B_0_3_SUPERIOR = 2131623942;
		public static final int NanoW_B_0_4_GOOD = 2131623943;
		public static final int NanoW_B_0_4_NORMAL = 2131623944;
		public static final int NanoW_B_0_4_SUPERIOR = 2131623945;
		public static final int NanoW_G_0_3_GOOD = 2131623946;
		public static final int NanoW_G_0_3_NORMAL = 2131623947;
		public static final int NanoW_G_0_3_SUPERIOR = 2131623948;
		public static final int NanoW_G_0_4_GOOD = 2131623949;
		public static final int NanoW_G_0_4_NORMAL = 2131623950;
		public static final int NanoW_G_0_4_SUPERIOR = 2131623951;
		public static final int NanoW_P_0_3_GOOD = 2131623952;
		public static final int NanoW_P_0_3_NORMAL = 2131623953;
		public static final int NanoW_P_0_3_SUPERIOR = 2131623954;
		public static final int NanoW_P_0_4_GOOD = 2131623955;
		public static final int NanoW_P_0_4_NORMAL = 2131623956;
		public static final int NanoW_P_0_4_SUPERIOR = 2131623957;
		public static final int NanoW_T_0_3_GOOD = 2131623958;
		public static final int NanoW_T_0_3_NORMAL = 2131623959;
		public static final int NanoW_T_0_3_SUPERIOR = 2131623960;
		public static final int NanoW_T_0_4_GOOD = 2131623961;
		public static final int NanoW_T_0_4_NORMAL = 2131623962;
		public static final int NanoW_T_0_4_SUPERIOR = 2131623963;
		public static final int NanoW_share_params = 2131623964;
		public static final int app_name = 2131624053;
		public static final int miniAPlus_B_0_4_GOOD = 2131624318;
		public static final int miniAPlus_B_0_4_NORMAL = 2131624319;
		public static final int miniAPlus_B_0_4_SUPERIOR = 2131624320;
		public static final int miniAPlus_G_0_4_GOOD = 2131624321;
		public static final int miniAPlus_G_0_4_NORMAL = 2131624322;
		public static final int miniAPlus_G_0_4_SUPERIOR = 2131624323;
		public static final int miniAPlus_P_0_4_GOOD = 2131624324;
		public static final int miniAPlus_P_0_4_NORMAL = 2131624325;
		public static final int miniAPlus_P_0_4_SUPERIOR = 2131624326;
		public static final int miniAPlus_T_0_4_GOOD = 2131624327;
		public static final int miniAPlus_T_0_4_NORMAL = 2131624328;
		public static final int miniAPlus_T_0_4_SUPERIOR = 2131624329;
		public static final int mini_B_0_4_GOOD = 2131624330;
		public static final int mini_B_0_4_NORMAL = 2131624331;
		public static final int mini_B_0_4_SUPERIOR = 2131624332;
		public static final int mini_G_0_4_GOOD = 2131624333;
		public static final int mini_G_0_4_NORMAL = 2131624334;
		public static final int mini_G_0_4_SUPERIOR = 2131624335;
		public static final int mini_P_0_4_GOOD = 2131624336;
		public static final int mini_P_0_4_NORMAL = 2131624337;
		public static final int mini_P_0_4_SUPERIOR = 2131624338;
		public static final int mini_T_0_4_GOOD = 2131624339;
		public static final int mini_T_0_4_NORMAL = 2131624340;
		public static final int mini_T_0_4_SUPERIOR = 2131624341;
		public static final int mini_share_params = 2131624342;
		public static final int share_params = 2131624444;
	}
}
