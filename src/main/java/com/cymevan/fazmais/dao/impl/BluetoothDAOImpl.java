/*
 * Implements the hardware link over a Bluetooth RFCOMM socket as one shared instance. connect
 * finds the device by address, opens the socket and its streams, saves the address in shared
 * preferences and marks the app as connected. sendData(String) parses the text into bytes, writes
 * them and reads the start of a reply. readData(List) reads a full frame made of a 0xAA 0x55
 * header, a length, a payload and a checksum. Good frames are answered with an empty message and
 * bad checksums with "NO". A missed header or an unexpected frame makes it resend the last
 * request, up to ATTEMPTS_TO_RESEND times. Timeouts, retry counts and the size of the length field
 * are public static fields shared by all callers.
 */
package com.cymevan.fazmais.dao.impl;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.cymevan.fazmais.MyApplication;
import com.cymevan.fazmais.R;
import com.cymevan.fazmais.dao.BluetoothDAO;
import com.cymevan.fazmais.exceptions.CymevanException;
import com.cymevan.fazmais.parsers.Parsers;
import com.cymevan.fazmais.services.ThreadBatteryKeepCommunicationService;
import com.cymevan.fazmais.utils.Utils;
import com.cymevan.fazmais.vo.MenuActionVO;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;

public  class BluetoothDAOImpl implements BluetoothDAO {

    private static final String LOG_TAG = "CYMEVAN";
    private static final String MY_UUID = "";
    private static final String ADDRESS = "address";
    /**
     * Receive window in milliseconds for a whole reply, shared by every read in this class;
     * RX_STD_TIMEOUT_MS keeps the default of 500.
     */
    public static volatile int RX_TIMEOUT_MS = 500;
    public static final int RX_STD_TIMEOUT_MS = 500;
    /**
     * Number of tries for sending and reading before giving up; ATTEMPTS_TO_RESEND_STD keeps the
     * default of 3.
     */
    public static volatile int ATTEMPTS_TO_RESEND = 3;
    public static final int ATTEMPTS_TO_RESEND_STD = 3;
    /**
     * Size of the frame's length field in bytes; readData(List) reads a second length byte only
     * when this is 2.
     */
    public static volatile int QTY_BYTES_LENGTH = 1;


    /**
     * Created lazily by getInstance; the private constructor means no other code can make a second
     * one.
     */
    private static BluetoothDAOImpl INSTANCE;
    private BluetoothAdapter bluetoothAdapter;
    private BluetoothSocket bluetoothSocket;
    private OutputStream outStream;
    private InputStream inStream;
    /**
     * The last frame sent that expects a reply; readData resends it when no header arrives or the
     * reply does not match. It starts as an empty array so it is never null.
     */
    private byte[] lastSentFrame;
    /**
     * Set only in getAddressToConnectWith; connect saves the address through it, and if it is
     * still null there the save fails inside the try and is only logged.
     */
    private SharedPreferences sharedPreferences;
    private String address;



    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static BluetoothDAOImpl getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new BluetoothDAOImpl();
        }
        return INSTANCE;
    }

    private BluetoothDAOImpl(){
        lastSentFrame = new byte[0];
    }

    @Override
    public String getAddressToConnectWith(Context contexto) {

        // Besides checking, this caches the default adapter in bluetoothAdapter, and it throws if
        // the device has no adapter or Bluetooth is off.
        checkBluetoothConn();

        sharedPreferences = contexto.getSharedPreferences(ADDRESS, Context.MODE_PRIVATE);

        // Returns the address saved by the last successful connect, or an empty string when none
        // was saved.
        return sharedPreferences.getString(ADDRESS,"");
    }

    @Override
    public void connect(String address) throws CymevanException {

        // The address is recorded even when a link already exists; in that case the method returns
        // without reconnecting or touching preferences.
        this.address = address;

        if (isConnected()){
            return;
        }

        checkBluetoothConn();

        try {

            BluetoothDevice device = null;

            // A null or empty address fails with address_is_null before any lookup; this exception
            // is neither IOException nor InterruptedException, so it passes through the catches
            // below unchanged.
            if (address != null && !StringUtils.isEmpty(address)) {

                device = bluetoothAdapter.getRemoteDevice(address);

            } else {
                throw new CymevanException(R.string.address_is_null);
            }

            if (device != null) {

                // connect() on the socket blocks until the link is up or throws IOException, which
                // is handled below.
                bluetoothSocket = device.createRfcommSocketToServiceRecord(UUID.fromString(MY_UUID));

                bluetoothSocket.connect();
                inStream = bluetoothSocket.getInputStream();
                outStream = bluetoothSocket.getOutputStream();

                try{
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putString(ADDRESS, address);
                    editor.apply();
                }catch (Exception e){
                    Log.e(LOG_TAG,"Erro ao salvar as preferencias de ultima seleção",e);
                }

                // Waits half a second after connecting, then drains whatever the device has
                // already sent, so those bytes do not get mixed into the first reply that is read.
                TimeUnit.MILLISECONDS.sleep(500);

                clearReception();

                // Publishes the new link state to the app and sets the pending menu action to
                // READ_ALL_DATA.
                MyApplication.BLUETOOTH_CONNECTED = isConnected();

                MyApplication.MENU_ACTION = MenuActionVO.READ_ALL_DATA;

            } else {
                throw new CymevanException(R.string.pair_bluetooth);
            }

        } catch (IOException e) {
            // On any I/O failure the partly opened socket is closed before the error is reported
            // as check_hardware_turn_on; an error while closing is only printed.
            if (bluetoothSocket != null) {
                try {
                    bluetoothSocket.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }

            throw new CymevanException(R.string.check_hardware_turn_on, e);

        }catch (InterruptedException e){
            throw new CymevanException(R.string.interrupted_exception,e);
        }

    }

    @Override
    public void clearReception(){

        try {
            byte[] buffer = null;

            while (this.inStream.available() > 0) {
                // Read from the InputStream
                buffer = new byte[this.inStream.available()];
                this.inStream.read(buffer, 0, buffer.length);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void disconnect() throws CymevanException {
        // Does nothing when there is no socket or it is not connected. The app's connected flag is
        // cleared before closing, so it stays false even if close throws.
        if(bluetoothSocket != null){
            if(bluetoothSocket.isConnected()){
                MyApplication.BLUETOOTH_CONNECTED = false;
                try {
                    bluetoothSocket.close();
                } catch (IOException e) {
                    throw new CymevanException(R.string.error_trying_disconnect_bluetooth, e);
                }
            }
        }
    }

    //Realiza o envio dos dados para hardware;
    //msg:Mensagem enviada;
    @Override
    public synchronized List<Integer> sendData(String msg) throws CymevanException {

        // Restarts the keep-alive counter of the battery service, then parses msg into byte values
        // and sends them. It keeps resending while the device answers "NO", and returns the first
        // bytes of the reply.
        ThreadBatteryKeepCommunicationService.restartCounter();

        List<Integer> listTx = Utils.parse(msg);
        List<Integer> listRx = null;

        // Each pass writes the whole message again; the number of passes is read from the shared
        // ATTEMPTS_TO_RESEND.
        for(int i = 0; i < ATTEMPTS_TO_RESEND; i++){

            listRx = sendData(Parsers.toPrimitive(listTx));

            // A two-byte "OK" or "NO" message is an acknowledgement, so it is sent once and never
            // repeated.
            if(listTx != null && listTx.size() == 2){
                if(listTx.get(0) == (int)'O' && listTx.get(1) == (int)'K'
                    || listTx.get(0) == (int)'N' && listTx.get(1) == (int)'O'){
                    break;
                }
            }

            // Any reply other than exactly the two bytes N, O ends the loop, including null or an
            // empty list.
            if(listRx == null || listRx.size() != 2 || listRx.get(0) != (byte)'N' || listRx.get(1) != (byte)'O'){
                break;
            }
        }

        // A final "NO" means every pass was refused. For example, with ATTEMPTS_TO_RESEND at 3 and
        // three "NO" replies, the message is written three times and then error_communication is
        // thrown.
        if(listRx != null && listRx.size() == 2 && listRx.get(0) == (byte)'N' && listRx.get(1) == (byte)'O'){
            throw new CymevanException(R.string.error_communication);
        }

        return listRx;
    }

    //Realiza o envio dos dados para hardware;
    //txBuffer:Bytes a serem enviados
    private synchronized List<Integer> sendData(byte[] txBuffer) throws CymevanException{

        // Writes txBuffer and, unless it is an empty acknowledgement or a "NO", waits briefly and
        // returns up to two reply bytes read within RX_TIMEOUT_MS. A missing or closed socket
        // raises no_connection_bluetooth.
        try{
            if(bluetoothSocket == null || !bluetoothSocket.isConnected()){
                throw new CymevanException(R.string.no_connection_bluetooth);
            }else{
                // Each drain takes only what is available at that instant, so repeating it also
                // picks up bytes that arrived between the calls.
                clearReception();
                clearReception();
                clearReception();
                outStream.write(txBuffer);
            }
        }catch (IOException e){
            throw new CymevanException(R.string.error_sending_data_to_bluetooth);
        }

        if(Arrays.equals(txBuffer, new byte[]{}) || Arrays.equals(txBuffer, new byte[]{(byte)'N', (byte)'O'})){//Se for uma msg de ok não precisa receber nada. E caso seja uma msg de reenvio ignora tambem (evita um loop)
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            return new ArrayList<>();
        }

        List<Integer> arrRx;

        // Only frames that expect a reply are stored, so a resend from readData never repeats an
        // acknowledgement or a "NO".
        lastSentFrame = txBuffer;

        Random r = new Random();

        try {
            // nextInt(10) gives 0 to 9, so the pause before reading is 1 to 10 ms.
            Thread.sleep(r.nextInt(10) + 1);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // The timeout counts from this call, and the result may hold fewer than two bytes if the
        // window closes first.
        arrRx = readData(2, System.currentTimeMillis(), RX_TIMEOUT_MS);

        return arrRx;
    }

    //Valida se a lista recebida do bluetooth contem pelo menos os mesmos elementos da lista à comparar
    //listRecept:Lista de bytes recebido;
    //listCompare:Lista de bytes a ser comparado;
    private boolean isWhatWasExpected(List<Integer> listRecept, List<Integer> listCompare) throws CymevanException {

        // A null expected list accepts any reply. Otherwise the reply must be at least as long as
        // the expected list, each non-null expected element must equal the byte at the same index,
        // and null elements match anything. For example, expected [0xAA, null, 0x05] matches
        // received [0xAA, 0x55, 0x05, 0x10] but not [0xAA, 0x55].
        if(listCompare == null){
            return true;
        }

        if(listRecept != null && listRecept.size() >= listCompare.size()){

            for(int i = 0; i < listCompare.size(); i++){

                if(listCompare.get(i) != null){
                    if(listRecept.get(i) == null){
                        Log.w(LOG_TAG,"Byte recebido do bluetooth está nulo. Retornando false");
                        return false;
                    }else if(listCompare.get(i).byteValue() != listRecept.get(i).byteValue()){
                        Log.w(LOG_TAG,String.format("Frame esperado diferente do que foi recebido pelo bluetooth"));
                        return false;
                    }
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Returns the string resource id for a device error frame, or 0 when the list is not one. An
     * error frame has exactly 7 values starting AA 55 03 06 FF, and the sixth value selects the
     * message. A sixth value outside 0x00 to 0x0D also gives 0, and the seventh value is not
     * looked at.
     */
    private int hasError(List<Integer> listRxBytes){

        int errorString = 0;

        if(listRxBytes != null && listRxBytes.size() == 7){

            byte b0 = listRxBytes.get(0).byteValue();
            byte b1 = listRxBytes.get(1).byteValue();
            byte b2 = listRxBytes.get(2).byteValue();
            byte b3 = listRxBytes.get(3).byteValue();
            byte b4 = listRxBytes.get(4).byteValue();
            byte b5 = listRxBytes.get(5).byteValue();

            if((((byte)0xAA) == b0) &&
                    ((byte)0x55) == b1 &&
                    (byte)0x03 == b2 &&
                    (byte)0x06 == b3 &&
                    (byte)0xFF == b4){
                switch (b5){
                    case 0x00: errorString = R.string.error_interface_does_not_validate_security_chip; break;
                    case 0x01: errorString = R.string.error_factory_lock; break;
                    case 0x02: errorString = R.string.error_interface_could_not_communicate_sdcard; break;
                    case 0x03: errorString = R.string.error_interface_could_not_communicate_bluetooth; break;
                    case 0x04: errorString = R.string.error_interface_price_table_does_not_match_with_flash;break;
                    case 0x05: errorString = R.string.error_interface_sdcard_balance_does_not_match_with_flash;break;
                    case 0x06: errorString = R.string.interface_is_in_boot; break;
                    case 0x07: errorString = R.string.error_interface_could_not_find_carga_intable;break;
                    case 0x08: errorString = R.string.error_interface_does_not_mismatch_carga_checksum;break;
                    case 0x09: errorString = R.string.error_interface_should_synchronize;break;
                    case 0x0A: errorString = R.string.error_interface_stolen;break;
                    case 0x0B: errorString = R.string.error_interface_error_read_extract;break;
                    case 0x0C: errorString = R.string.error_interface_blocked; break;
                    case 0x0D: errorString = R.string.error_interface_communication_sd_bt_securitychip; break;
                }
            }
        }

        return errorString;
    }

    //Realiza a leitura dos bytes lidos do bluetooth e converte para a interface
    //listExpected:Lista de elementos esperados
    @Override
    public synchronized List<Integer> readData(List<Integer> listExpected) throws CymevanException {

        // Reads one framed reply: it looks for the header 0xAA 0x55, then a length of
        // QTY_BYTES_LENGTH bytes, that many payload bytes and one checksum byte. Each failed
        // header search, bad checksum or unexpected frame counts as one attempt toward
        // ATTEMPTS_TO_RESEND.
        Integer valRx1;
        Integer valRx2;
        int attempts = 0;

        long startMillisecondsOfLastRx;
        long startMillisecondsOfFirstRx; //Início da contagem do tempo limite de recepção

        List<Integer> listRx = new ArrayList<>();

        // All reads in one attempt measure from this start time, so RX_TIMEOUT_MS limits the whole
        // frame rather than each byte; the time is reset after each resend or acknowledgement.
        startMillisecondsOfFirstRx = System.currentTimeMillis();

        //Lê até receber 0xAA 0x55
        do{//O loop é interrompido ao receber o frame esperado ou após esgotar as tentativas

            valRx1 = 0;
            valRx2 = 0;
            startMillisecondsOfLastRx = System.currentTimeMillis();

            // A byte other than 0xAA restarts the search. After 0xAA, a byte other than 0x55 sets
            // valRx1 to 0 so the next byte is tried as a new 0xAA. On timeout readNextData gives
            // -1, which never matches. For example, the stream 12 AA 12 AA 55 finds the header at
            // its fourth and fifth bytes.
            while(System.currentTimeMillis() - startMillisecondsOfFirstRx < RX_TIMEOUT_MS ) {

                //Necessario ler o 0xAA
                if(valRx1 == null || (byte)0xAA != valRx1.byteValue()){
                    valRx1 = readNextData(startMillisecondsOfFirstRx, RX_TIMEOUT_MS);
                    if(valRx1 == null || (byte)0xAA != valRx1.byteValue()){//Não era o primeiro byte esperado, portanto recomeça a ler a partir daqui
                        continue;
                    }
                }

                //Como chegou até aqui é porque tem o primeiro valor recebido igual ao esperado. Agora necessario receber o 0x55
                valRx2 = readNextData(startMillisecondsOfFirstRx, RX_TIMEOUT_MS);
                if(valRx2 == null || (byte)0x55 != valRx2.byteValue()){
                    if(valRx2!=null){
                        valRx1 = 0;//Reinicia para que o proximo byte seja lido como primeiro byte no proximo loop
                    }
                    continue;
                }

                //Caso chegue no ultimo if é porque o primeiro byte recebido é igual a 0xAA e o segundo é igual a 0x55
                if(valRx1 != null && valRx2 != null && (byte)0xAA == valRx1.byteValue() && (byte)0x55 == valRx2.byteValue()){
                    break;
                }
            }

            //Não recebeu 0xAA 0x55 dentro do tempo limite
            if (valRx1 == null || valRx2 == null || (byte) 0xAA != valRx1.byteValue() || (byte) 0x55 != valRx2.byteValue()) {
                attempts++;
                if(attempts < ATTEMPTS_TO_RESEND && listExpected != null){
                    listRx = new ArrayList<>();
                    Utils.logListByte(lastSentFrame);
                    sendData(lastSentFrame);
                    startMillisecondsOfFirstRx = System.currentTimeMillis();
                }else{
                    return listRx;
                }
            }else{
                listRx.add(valRx1);
                listRx.add(valRx2);

                startMillisecondsOfLastRx = System.currentTimeMillis();

                Integer valueLengthRx = 0;

                //le o tamanho (quantidade de bytes da interface)    
                valueLengthRx = readNextData(startMillisecondsOfFirstRx, RX_TIMEOUT_MS);
                listRx.add(valueLengthRx);

                // With a two-byte length the first byte read is the high byte: 0x01 then 0x2C give
                // 0x012C, which is 300 payload bytes. Both raw length bytes stay in listRx so the
                // checksum covers them.
                if(QTY_BYTES_LENGTH == 2){//Tamanho ocupa 2 bytes
                    Integer valueLengthRx2 = readNextData(startMillisecondsOfFirstRx, RX_TIMEOUT_MS);
                    valueLengthRx = (valueLengthRx2 & 0x00FF) | ((valueLengthRx & 0x00FF) << 8);
                    listRx.add(valueLengthRx2);
                }

                startMillisecondsOfLastRx = System.currentTimeMillis();

                //Le a mensagem, sendo que a quantidade de bytes varia dependendo do camando enviado
                List<Integer> listRxMsg = readData(valueLengthRx, startMillisecondsOfFirstRx, RX_TIMEOUT_MS);
                startMillisecondsOfLastRx = System.currentTimeMillis();
                listRx.addAll(listRxMsg);

                //no fim, da mensagem lê um byte referente ao checksum.
                Integer valRxChecksum = readNextData(startMillisecondsOfFirstRx, RX_TIMEOUT_MS);
                listRx.add(valRxChecksum);


                //Valida se o checksum da interface está correto
                if(valRxChecksum.byteValue() != Utils.calculateChecksumReading(listRx)){
                    Log.w(LOG_TAG,"Checksum incorreto");
                    Log.w(LOG_TAG,String.format("Checksum recebido: %02X \nChecksum esperado: %02X",valRxChecksum,Utils.calculateChecksumReading(listRx)));
                    attempts++;
                    sendData(new byte[]{(byte)'N',(byte)'O'});//envia uma resposta negativa
                    startMillisecondsOfFirstRx = System.currentTimeMillis();
                    listRx = new ArrayList<>();
                }else{
                    startMillisecondsOfFirstRx = System.currentTimeMillis();
                    startMillisecondsOfLastRx = System.currentTimeMillis();

                    //qdo tudo certo, deve enviar um ok
                    sendData("");
                    startMillisecondsOfFirstRx = System.currentTimeMillis();

                    //Valida se foi o que eu esperava
                    if(isWhatWasExpected(listRx, listExpected)){
                        break;
                    }else{
                        attempts++;
                        if(attempts < ATTEMPTS_TO_RESEND){
                            listRx = new ArrayList<>();
                            Utils.logListByte(lastSentFrame);
                            sendData(lastSentFrame);
                            startMillisecondsOfFirstRx = System.currentTimeMillis();
                        }
                    }
                }

            }
        }while(attempts < ATTEMPTS_TO_RESEND);

        int error;

        // This is checked before the attempt count, so when the last unexpected frame is a device
        // error frame, its own message is thrown instead of error_communication.
        if((error = hasError(listRx)) > 0){
            throw new CymevanException(error);
        }

        if(attempts == ATTEMPTS_TO_RESEND)
            throw new CymevanException(R.string.error_communication);

        return listRx;
    }

    /**
     * Polls the input stream until one byte arrives or the window measured from
     * millisecondsInitialOfRequest passes. It returns the byte as 0 to 255, or -1 on timeout. It
     * polls without sleeping, and read errors are logged while polling goes on; the parameter
     * hides the static field of the same name.
     */
    private Integer readNextData(final long millisecondsInitialOfRequest,final int RX_TIMEOUT_MS) {
        Integer result = -1;
        while((System.currentTimeMillis() - millisecondsInitialOfRequest <= RX_TIMEOUT_MS) && result == -1){
            try {
                if(inStream.available() > 0){
                    result = inStream.read();
                }
            } catch (IOException e) {
                Log.e(LOG_TAG, e.getMessage(), e);
            }
        }

        return result;
    }

    //Realiza a leitura dos bytes lidos do bluetooth e converte para a interface
    //qtyExpected:Quantidade de elementos esperados
    @Override
    public synchronized List<Integer> readData(final int qtyExpected, long millisecondInitialOfRequest, int rxTimeuot_ms) throws CymevanException {

        // Collects up to qtyExpected raw bytes, each 0 to 255, until that many arrive or
        // rxTimeuot_ms passes since millisecondInitialOfRequest. A shorter list means the window
        // closed, and a qtyExpected of zero or less gives an empty list.
        List<Integer> listRx = new ArrayList<>();

        //Reinicia o contador do serviço que mantém a comunicação ativa
        ThreadBatteryKeepCommunicationService.restartCounter();

        while((System.currentTimeMillis()-millisecondInitialOfRequest <= rxTimeuot_ms) && listRx.size() < qtyExpected){
            try {
                if(inStream.available() > 0){
                    listRx.add(inStream.read());
                }
            } catch (IOException e) {
                Log.e(LOG_TAG, e.getMessage(), e);
            }
        }
        return listRx;
    }

    @Override
    public synchronized List<Integer> readData2ByteLenth(){

        // Reads one frame whose two-byte length comes low byte first: the header AA 55, two length
        // bytes, then that many bytes, the last of which is taken as the checksum. For example,
        // length bytes 0x2C then 0x01 ask for 300 bytes.
        List<Integer> listRx = new ArrayList<>();

        int attempts = 0;
        int failedAttempts = 0;

        // This retry count is fixed at three and does not use ATTEMPTS_TO_RESEND; after three
        // failed tries error_communication is thrown.
        while(true){
            if(attempts >= 3){
                failedAttempts = attempts;
                break;
            }
            attempts++;

            // All reads in one try measure from this start time, so RX_TIMEOUT_MS limits the whole
            // frame.
            long millisecondsInitialOfRequest = System.currentTimeMillis();

            listRx = readData(2, millisecondsInitialOfRequest, RX_TIMEOUT_MS);

            // The stored values are 0 to 255, so comparing them by value with 0xAA and 0x55 works
            // here without a byte cast.
            if(listRx != null && listRx.size() == 2 && listRx.get(0) == 0xAA && listRx.get(1) == 0x55){

                listRx.addAll(readData(2, millisecondsInitialOfRequest, RX_TIMEOUT_MS));

                //Tamanho em 2 bytes (byte menos significativo primeiro)
                listRx.addAll(readData((listRx.get(2) & 0x000000FF) | ((listRx.get(3) & 0x000000FF) << 8), millisecondsInitialOfRequest, RX_TIMEOUT_MS));

                //Valida o checksum
                if(listRx.get(listRx.size() - 1).byteValue() == Utils.calculateChecksumReading(listRx)){
                    // An empty buffer is the acknowledgement; the private sendData writes it and
                    // returns without reading a reply.
                    sendData(new byte[]{});
                    break;
                }
            }

            Utils.logListByte(listRx);
            // This is reached on a missing header as well as a bad checksum; after "NO" the next
            // try waits for the device to send the frame again.
            sendData(new byte[]{(byte)'N',(byte)'O'});
        }

        if(failedAttempts == 3)
            throw new CymevanException(R.string.error_communication);

        return listRx;
    }

    @Override
    public boolean isConnected() {
        // Reports the socket's own connected state, and false before any connect has created a
        // socket.
        if(bluetoothSocket != null){
            return bluetoothSocket.isConnected();
        }

        return false;
    }

    /**
     * Fetches the default adapter again on every call, so connect and getAddressToConnectWith use
     * the current one. It throws could_not_connect_to_bluetooth when the device has no adapter and
     * enable_bluetooth when Bluetooth is off.
     */
    private void checkBluetoothConn() throws CymevanException{
        //Garante que o bluetooth está hablitado
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        if(bluetoothAdapter == null){
            throw new CymevanException(R.string.could_not_connect_to_bluetooth);
        }

        //Exige que o bluetooth esteja ligado
        if (!bluetoothAdapter.isEnabled()) {
            throw new CymevanException(R.string.enable_bluetooth);
        }
    }

}
