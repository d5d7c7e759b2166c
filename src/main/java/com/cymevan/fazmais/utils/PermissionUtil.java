package com.cymevan.fazmais.utils;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.cymevan.fazmais.R;
import com.cymevan.fazmais.activities.BaseActivity;
import com.cymevan.fazmais.listeners.ConfirmationDialogListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Activity base that checks and requests runtime permissions through mBaseActivity and records in
 * permissionPassed whether the last check or request succeeded.
 */
public class PermissionUtil extends BaseActivity {

    private static final String TAG = "PERMISSION_UTIL";
    private static final int REQUEST_PERMISSION = 1;

    private boolean permissionPassed = false;

    /**
     * Método para verificar as permissões da aplicação
     * @param requestIfNotGranted Indica se pode comandar a solicitação de permissões, caso não estejam concedidas
     */
    protected void verificaPermissoes(boolean requestIfNotGranted) {
        Log.i(TAG, "Verificar Permissões");
		List<String> permissions = new ArrayList<>();
		// On API 23 to 32, storage write access is also checked. BLUETOOTH_CONNECT exists from
		// API 31 on and is checked only there.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
			if (!this.checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
				Log.i(TAG, "List permission add WRITE_EXTERNAL_STORAGE");
			}

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !this.checkPermission(Manifest.permission.BLUETOOTH_CONNECT)) {
				permissions.add(Manifest.permission.BLUETOOTH_CONNECT);
			}
			Log.i(TAG, "List permission add BLUETOOTH_CONNECT");

		} else {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !this.checkPermission(Manifest.permission.BLUETOOTH_CONNECT)) {
				permissions.add(Manifest.permission.BLUETOOTH_CONNECT);
			}
			Log.i(TAG, "List permission add BLUETOOTH_CONNECT");
			Log.i(TAG, "Permission is granted on sdk<23");
		}
		// permissionPassed becomes true when nothing is missing or when requestIfNotGranted is
		// false.
		if (requestIfNotGranted && permissions.size() > 0) {
			requestUserPermission(permissions);
		} else {
			this.permissionPassed = true;
		}
    }

    /**
     * Starts a new check and request on each call until passed. The request is asynchronous, so
     * this returns false while it is pending.
     */
    protected boolean isPermissionPassed() {
    	if(!this.permissionPassed) {
    		this.verificaPermissoes(true);
        }
    	return this.permissionPassed;
    }

	private boolean checkPermission(String permission){
		return (ContextCompat.checkSelfPermission(mBaseActivity, permission) == PackageManager.PERMISSION_GRANTED);
	}

    /**
     * Permissions that need a rationale get a dialog whose OK button requests the whole list. The
     * others only set requestWithoutDialog.
     */
    private void requestUserPermission(final List<String> permission) {
		Log.i(TAG, "requestUserPermission");
		boolean requestWithoutDialog = false;

		for (int i = 0; i < permission.size() ; i++) {
			try {
				if (ContextCompat.checkSelfPermission(mBaseActivity, permission.get(i)) == PackageManager.PERMISSION_GRANTED) {
					continue;
				}
				if (ActivityCompat.shouldShowRequestPermissionRationale(mBaseActivity, permission.get(i))) {
					// Show an explanation to the user *asynchronously* -- don't block
					// this thread waiting for the user's response! After the user
					// sees the explanation, try again to request the permission.
					FazMaisDialog.showMessage(mBaseActivity, android.R.drawable.ic_dialog_alert, R.string.warning, R.string.must_have_write_external_storage_permission, R.string.ok, new ConfirmationDialogListener() {
						@Override
						public void positive(Object object) {
							if(permission.size()>0) {
								solicitarPermissao(permission);
							}
						}

						@Override
						public void negative(Object object) {

						}
					});
					continue;
				}
			}catch (Exception e){
			}
			// An exception from the checks also falls through to here, so that permission counts
			// as needing a direct request.
			requestWithoutDialog = true;
		}

		// No explanation needed, we can request the permission.
		if ((permission.size() > 0) == requestWithoutDialog) {
			solicitarPermissao(permission);
		}
    }

	/**
	 * The result arrives in onRequestPermissionsResult under REQUEST_PERMISSION.
	 */
	public void solicitarPermissao(List<String> permissoes) {
		String [] convert = new String[permissoes.size()];
		for (int i = 0; i < permissoes.size(); i++) {
			convert[i] = permissoes.get(i);
		}
		Log.i(TAG, "ActivityCompat.requestPermissions");
		try {
			ActivityCompat.requestPermissions( mBaseActivity,convert,REQUEST_PERMISSION);
		} catch (Exception e) {
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
							@NonNull int[] grantResults) {
		if(requestCode==REQUEST_PERMISSION) {
			Log.i(TAG, "REQUEST_PERMISSSION");
			// If request is cancelled, the result arrays are empty.
			if (permissions.length > 0) {
				boolean denied = false;
				try {
					// Every requested permission must be granted.
					for (int grantResult : grantResults) {
						if (grantResult != PackageManager.PERMISSION_GRANTED) {
							denied = true;
						}
					}
					ActivityCompat.shouldShowRequestPermissionRationale(mBaseActivity, permissions[0]);
				} catch (Exception e) {

				}
				permissionPassed = (denied ? false : true);
			}
		}
	}
}
