package com.ellevio.apclimites;

import android.app.backup.BackupAgentHelper;
import android.app.backup.SharedPreferencesBackupHelper;
import android.content.Context;

/**
 * Backs up and restores the default shared preferences, where keys such as appActiva and
 * prefCookiesOK live.
 */
public class BackupAgent extends BackupAgentHelper {
    // Clave del ayudante de copia de las preferencias compartidas.
    private static final String MY_PREFS_BACKUP_KEY = "myprefs"; 

    @Override
    public void onCreate() {
        // The name must match the default file used by PreferenceManager, or a different file
        // would be backed up.
        SharedPreferencesBackupHelper helper = new SharedPreferencesBackupHelper(this,
			getDefaultSharedPreferencesName(this));
        // Agrega el ayudante para copiar y restaurar el archivo de preferencias compartidas.
        addHelper(MY_PREFS_BACKUP_KEY, helper);
    }

	// Obtiene el nombre de las preferencias comunes.
	private static String getDefaultSharedPreferencesName(Context context) {
		// El nombre de las preferencias comunes por defecto es el nombre del paquete más terminación _preferences.
		return context.getPackageName() + "_preferences";
	}
}
