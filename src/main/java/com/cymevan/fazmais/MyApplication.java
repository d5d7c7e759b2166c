package com.cymevan.fazmais;

import android.app.Application;
import android.os.Environment;

import com.cymevan.fazmais.dao.impl.SQLiteOpenHelperDAO;
import com.cymevan.fazmais.dto.InterfaceInfoDTO;
import com.cymevan.fazmais.vo.MenuActionVO;

/**
 * Application class named in the manifest. Holds the state shared by every screen; the fields
 * marked volatile are written by background tasks.
 */
public class MyApplication extends Application {

    /**
     * Never null: a new DTO stands in until the interface has been read.
     */
    public static volatile InterfaceInfoDTO INTERFACE_INFO_DTO = new InterfaceInfoDTO();
    public static volatile boolean IS_CONNECTED_DATABASE = false;
    public static volatile boolean BLUETOOTH_CONNECTED = false;
    /**
     * Nothing has been read from the interface yet, so the first connection reads all data.
     */
    public static volatile MenuActionVO MENU_ACTION = MenuActionVO.READ_ALL_DATA;
    public static volatile boolean HAS_PASSWORD = false;
    public static volatile String CURRENT_PASSWORD = "";
    public static volatile String ADDRESS;
    /**
     * The carga files folder on external storage, set in onCreate.
     */
    public static String FAZ_MAIS_FOLDER_PATH;
    public static boolean performedNewPairingButton = false;
    /**
     * The shared helper MenuDAO is built on. Created in onCreate; the database opens on first use.
     */
    public static SQLiteOpenHelperDAO database;

    @Override
    public void onCreate() {
        super.onCreate();
        database = new SQLiteOpenHelperDAO(this);
        FAZ_MAIS_FOLDER_PATH = Environment.getExternalStorageDirectory() + "/FazMais";
    }
}
