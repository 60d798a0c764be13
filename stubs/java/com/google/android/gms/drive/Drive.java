/*
 * Stand-in for Google Drive's Drive (play-services-drive, not served): the app-folder scope that
 * cloud save asks for at sign-in.
 */
package com.google.android.gms.drive;

import com.google.android.gms.common.api.Scope;

public final class Drive {
    public static final Scope SCOPE_APPFOLDER = new Scope("https://www.googleapis.com/auth/drive.appdata");
}
