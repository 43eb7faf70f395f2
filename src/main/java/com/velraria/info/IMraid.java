/*
 * Declares a package-private interface whose only member is an enum of nine ad type constants.
 */
package com.velraria.info;

interface IMraid {
	public enum MRAID_AD_TYPE {
		MRW, MRA, MRCM, MRCC, MRIV, MRCE, MRFSV, MRAW, MRSP;
	}
}
