/*
 * Nests the FindType enum, which has two constants.
 */
package com.albezo.interfacefile;

public interface ITypeEnum {
	enum FindType {
		FIND_FILE_STATUS, FIND_LASTBLOCK_ID
	}
}
