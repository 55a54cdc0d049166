// Stand-in for Atlassian UPM's LicenseError (Confluence's Marketplace can't be had here): why a licence is not valid.
package com.atlassian.upm.api.license.entity;

public enum LicenseError {
	EXPIRED, TYPE_MISMATCH, USER_MISMATCH, VERSION_MISMATCH
}
