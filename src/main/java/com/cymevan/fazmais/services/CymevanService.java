/*
 * Service layer between the app's screens, the Bluetooth link to the interface and the FazMais
 * server, kept as one shared instance. Each device operation sends a request frame through
 * cymevanDAO, reads a reply with an expected header and picks values at fixed offsets, usually
 * from index 6. Server calls go through Retrofit with execute(), which blocks the calling thread.
 * Results and flags are shared through static fields of MyApplication. Several operations raise
 * BluetoothDAOImpl.ATTEMPTS_TO_RESEND and reset it to ATTEMPTS_TO_RESEND_STD in a finally block.
 * The synchronization and download flows combine device frames with server requests.
 */
package com.cymevan.fazmais.services;

import android.content.Context;
import android.util.Log;

import com.cymevan.fazmais.MyApplication;
import com.cymevan.fazmais.R;
import com.cymevan.fazmais.dao.CymevanDAO;
import com.cymevan.fazmais.dao.impl.BluetoothDAOImpl;
import com.cymevan.fazmais.dto.DownloadFileDTO;
import com.cymevan.fazmais.dto.MustSynchronizeDTO;
import com.cymevan.fazmais.dto.SynchronizeDTO;
import com.cymevan.fazmais.exceptions.CymevanException;
import com.cymevan.fazmais.models.Menu;
import com.cymevan.fazmais.retrofity.FazMaisCloudRequest;
import com.cymevan.fazmais.retrofity.RetrofityGenerator;
import com.cymevan.fazmais.utils.Utils;
import com.google.common.collect.Lists;
import com.google.common.primitives.Bytes;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import retrofit2.Response;

public class CymevanService {

	/**
	 * Transport shared by every device call in this class; all frames go through this one
	 * BluetoothDAOImpl instance.
	 */
	private CymevanDAO cymevanDAO = BluetoothDAOImpl.getInstance();
	/**
	 * Retrofit proxy for the server endpoints, built once when the single instance is created.
	 */
	private FazMaisCloudRequest fazMaisRequest = RetrofityGenerator.createService(FazMaisCloudRequest.class);
	
	private static CymevanService INSTANCE;
	
	//para evitar que a classe seja instanciada
	private CymevanService(){}
	
	/**
	 * Creates the instance on first call and returns the same one afterwards, so both fields above
	 * are initialised only once.
	 */
	public static CymevanService getInstance (){
		if(INSTANCE == null){
			INSTANCE = new CymevanService();
		}
		return INSTANCE;
	}

	/**
	 * Takes the current date and time, formats it, puts it after a fixed prefix and sends it. The
	 * checksum is computed over the frame built so far and appended to it, so it must be the last
	 * step.
	 */
	public void sendDateAndTime() {
		Date d = new Date();
		SimpleDateFormat sdf = new SimpleDateFormat("");
		String dateTimeFormatted = sdf.format(d);
		String dateTimeFrame = "" + dateTimeFormatted;
		dateTimeFrame += String.format("", Utils.calculateChecksumSending(dateTimeFrame));
		cymevanDAO.sendData(dateTimeFrame);
	}

	public String getSerial() {
		// The retry count is a static field shared by every caller. It is raised for this exchange
		// only, and the finally block resets it even when an exception is thrown.
		BluetoothDAOImpl.ATTEMPTS_TO_RESEND = 20;

		try {

			cymevanDAO.sendData("");

			// Index 2 of the header is 11, which matches the rule in getUserName (value minus 3):
			// 11 - 3 = 8 serial values, at indexes 6 to 13.
			List<Integer> expectedToReturn = Arrays.asList(170, 85, 11, 2, 1,0);

			List<Integer> receivedSerial = cymevanDAO.readData(expectedToReturn);

			// the serial occupies positions 6 to 13
			if (receivedSerial == null || receivedSerial.size() < 14)
				throw new CymevanException(R.string.error_communication);

			// Joins the eight reply values into one string with a fixed format pattern.
			String serial = String.format("", receivedSerial.get(6),
					receivedSerial.get(7), receivedSerial.get(8), receivedSerial.get(9), receivedSerial.get(10),
					receivedSerial.get(11), receivedSerial.get(12), receivedSerial.get(13));
			
			// The serial is stored in the shared interface info before the check below, so a
			// serial that is then rejected is still recorded.
			MyApplication.INTERFACE_INFO_DTO.setSerial(serial);
			
			// A serial that fails the check throws error_interface_not_known, so callers only ever
			// receive an accepted serial.
			if(!isFazMais(serial))
				throw new CymevanException(R.string.error_interface_not_known);

			return serial;

		} finally {
			BluetoothDAOImpl.ATTEMPTS_TO_RESEND = BluetoothDAOImpl.ATTEMPTS_TO_RESEND_STD;
		}
	}

	/**
	 * Accepts a non-empty serial whose last character, upper-cased, equals a fixed literal. The
	 * emptiness check runs first, so substring(length - 1) is never reached on an empty string.
	 */
	private boolean isFazMais(String serial) {
		return (serial != null && StringUtils.isNotEmpty(serial)
				&& "".equals(serial.substring(serial.length()-1).toUpperCase())); 
	}

	/**
	 * Returns the balance as a 20-bit value built from three reply bytes. Any failure, including a
	 * short reply, is logged and rethrown as error_reading_balance_data.
	 */
	public Integer getBalance() {

		Log.v("CYMEVAN", ">>>>>>>>>>>>> Entrando no método para buscar saldo >>>>>>>>>>>>>");

		Integer balance = 0;

		//prepare frame sending
		String key = "";

		try {
			cymevanDAO.sendData(key);

			//Reading data
			List<Integer> headerDataReceived = Arrays.asList(170, 85, 6, 2, 1, 2);
			// Header length 6 leaves 6 - 3 = 3 data bytes, at indexes 6, 7 and 8.
			List<Integer> listDataReceived = cymevanDAO.readData(headerDataReceived);

			// valores recebidos
			byte receivedData1 = listDataReceived.get(6).byteValue();
			// The values are narrowed to signed bytes, so the & 0x00FF masks below are needed to
			// undo sign extension before shifting.
			byte receivedData2 = listDataReceived.get(7).byteValue();
			byte receivedData3 = listDataReceived.get(8).byteValue();

			// Primeiro byte: apenas os 4 bits menos significativos
			int v1 = (receivedData1 & 0x000F) << 16;

			// Segundo byte
			int v2 = (receivedData2 & 0x00FF) << 8;

			// Terceiro byte unido ao segundo (v2) e ao primeiro (v1)
			int v3 = (receivedData3 & 0x00FF) | v2 | v1;

			// Example: bytes 0x1F, 0x02, 0x03 give v1 = 0xF << 16 = 983040 and v2 = 0x02 << 8 =
			// 512, so v3 = 983040 | 512 | 3 = 983555. The maximum possible value is 1048575.
			balance = v3;

		} catch (Exception e) {
			Log.e("CYMEVAN", e.getMessage(), e);
			throw new CymevanException(R.string.error_reading_balance_data);
		}

		Log.v("CYMEVAN", "<<<<<<<<<<<<< Saindo do método de busca do saldo <<<<<<<<<<<<<<");
		return balance;
	}

	public String getHardwareVersion() {
		try {
			// Waits 50 ms before sending. An interruption is only printed and the request still
			// goes out.
			Thread.sleep(50);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		final String dataSending = "";
		cymevanDAO.sendData(dataSending);
		// Same layout as the serial reply: length 11, so eight values at indexes 6 to 13. A
		// shorter reply throws IndexOutOfBoundsException here, because this method has no size
		// check.
		List<Integer> headerReceivedData = Arrays.asList(170, 85, 11, 2, 1, 1);
		List<Integer> hardwareVersion = cymevanDAO.readData(headerReceivedData);

		return String.format("", hardwareVersion.get(6), hardwareVersion.get(7),
				hardwareVersion.get(8), hardwareVersion.get(9), hardwareVersion.get(10), hardwareVersion.get(11),
				hardwareVersion.get(12), hardwareVersion.get(13));
	}

	/**
	 * Reads the user name stored on the interface, trims it, saves it in the shared interface info
	 * and returns the saved value.
	 */
	public String getUserName() {
		StringBuilder username = new StringBuilder();

		final String DATA_SENDING = "";

		cymevanDAO.sendData(DATA_SENDING);

		List<Integer> headerReceivedData = Arrays.asList(170,85,27,12,1,4);
		List<Integer> nameBytes = cymevanDAO.readData(headerReceivedData);

		int contador = 6;
		//The position 2 contains the qty of bytes from the receipt
		if (nameBytes == null || nameBytes.size() < 3)
			throw new CymevanException(R.string.error_communication);
		// Example: the expected header has length 27, so 27 - 3 = 24 name values are read from
		// index 6 to 29. This matches the 24 fixed bytes that registerName pads to.
		int qtyOfBytesToRead = nameBytes.get(2) - 3;

		// A negative count is clamped to 0 in this size check. The loop below then runs zero times
		// and the stored name is empty.
		if (nameBytes.size() < contador + Math.max(qtyOfBytesToRead, 0))
			throw new CymevanException(R.string.error_communication);

		for (int i = 0; i < qtyOfBytesToRead; i++, contador++) {
			username.append(String.format("", nameBytes.get(contador)));
		}

		Log.v("CYMEVAN", String.format(":::: Cliente: %s", username.toString()));

		MyApplication.INTERFACE_INFO_DTO.setUsername(username.toString().trim());

		return MyApplication.INTERFACE_INFO_DTO.getUsername();
	}

	/**
	 * Sends the name padded to 24 bytes and accepts it only if the interface echoes the same bytes
	 * from index 6. A reply that is too short or differs returns false and leaves the stored name
	 * unchanged.
	 */
	public boolean registerName(String username) throws CymevanException {
		final String SENDING_DATA = completePasswordFrame("", username, 24);
		boolean acceptedName = false;
		
		cymevanDAO.sendData(SENDING_DATA);
		List<Integer> headerReceivedData = null; 

		// The reply is read with a null header, unlike most reads in this class.
		List<Integer> data = cymevanDAO.readData(headerReceivedData);

		byte[] nameBytes = username.getBytes();

		//Verify if the returned frame has the name, which starts at index 6
		if (data != null && data.size() >= nameBytes.length + 6) {
			int nameByte = 0;
			for (int i = 0; i < nameBytes.length; i++) {
				// byteValue() makes the reply value signed so it can be compared directly with the
				// signed Java bytes from getBytes().
				nameByte = data.get(i + 6).byteValue();
				if (nameBytes[i] != nameByte) {
					Log.v("CYMEVAN", "<<<<<<<< Saindo do método porque a senha não foi cadastrada com sucesso <<<<<<<<");
					return acceptedName;
				}
			}
			acceptedName = true;
			MyApplication.INTERFACE_INFO_DTO.setUsername(username);
		}

		Log.v("CYMEVAN", String.format("::::::: acceptedName: %b", acceptedName));
		Log.v("CYMEVAN", "<<<<<<<<<<<<< Saindo do método de  registro do nome do usuário <<<<<<<<<<<<<<<");
		return acceptedName;
	}

	/**
	 * Accepts 1 to 8 characters. Empty, null or longer input throws before anything is sent.
	 */
	public boolean registerPassword(String password) throws CymevanException {
		boolean acceptedPassword = false;

		if (StringUtils.isEmpty(password) || 
				password.length() > 8) {
			throw new CymevanException(R.string.password_should_max_8_caracters);
		}

		// The password is padded to 8 bytes. Success is judged by the interface echoing the
		// password from index 6, as in registerName.
		final String SENDING_DATA = completePasswordFrame("", password, 8);

		this.cymevanDAO.sendData(SENDING_DATA);

		List<Integer> headerReceivedData = null; 
		List<Integer> data = this.cymevanDAO.readData(headerReceivedData);

		byte[] passwordBytes = password.getBytes();

		//Verify if the returned frame has the password, which starts at index 6
		if (data != null && data.size() >= passwordBytes.length + 6) {
			int passwordByte = 0;
			for (int i = 0; i < passwordBytes.length; i++) {
				passwordByte = data.get(i + 6).byteValue();
				if (passwordBytes[i] != passwordByte) {
					Log.v("CYMEVAN", "<<<<<<<< Saindo do método porque a senha não foi cadastrada com sucesso <<<<<<<<");
					return acceptedPassword;
				}
			}
			acceptedPassword = true;
			// Both shared flags are set only after every echoed byte matches.
			MyApplication.HAS_PASSWORD = true;
			MyApplication.CURRENT_PASSWORD = password;
		}

		Log.v("CYMEVAN", String.format("::::::: acceptedPassword: %b", acceptedPassword));

		return acceptedPassword;
	}

	/**
	 * Asks the interface whether a password is set. Header length 4 leaves one result byte at
	 * index 6, and 0 there means a password exists.
	 */
	public boolean hasPassword() {

		try {
			Thread.sleep(50);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		final String VALORES_FRONTAL = "";

		this.cymevanDAO.sendData(VALORES_FRONTAL);

		List<Integer> headerReceivedData = Arrays.asList(170, 85, 4, 12, 1, 0);
		final List<Integer> data = this.cymevanDAO.readData(headerReceivedData);
		
		// This only ever sets the flag to true. A reply saying no password leaves whatever value
		// the shared flag already had, so a true from earlier persists.
		if(data.size() == 8 && data.get(6).byteValue() == 0){
			MyApplication.HAS_PASSWORD = true;
		}
		
		Log.v("CYMEVAN", "::::: hasPassword -> " + MyApplication.HAS_PASSWORD);
		
		return MyApplication.HAS_PASSWORD;
	}

	/**
	 * Sends the candidate padded to 8 bytes. Returns true only for an 8-value reply with 0 at
	 * index 6, and only then remembers the password as current.
	 */
	public boolean isCorrectPassword(String password) {
		boolean isCorrect = false;

		final String SENDING_DATA = completePasswordFrame("", password, 8);

		this.cymevanDAO.sendData(SENDING_DATA);

		List<Integer> headerReceivedData = Arrays.asList(170,85,4,12,1,2);
		final List<Integer> data = this.cymevanDAO.readData(headerReceivedData);

		if (data != null && data.size() == 8 && data.get(6).byteValue() == 0) {
			isCorrect = true;
			MyApplication.CURRENT_PASSWORD = password;
		}

		return isCorrect;
	}

	/**
	 * The reply is read but its content is not checked. The method always clears both shared
	 * password flags and returns true.
	 */
	public boolean disablePassword() {
		final String DATA_SENDING = "";

		this.cymevanDAO.sendData(DATA_SENDING);

		List<Integer> headerReceivedData = Arrays.asList(170, 85, 3, 12, 1, 6);
		this.cymevanDAO.readData(headerReceivedData);

		MyApplication.CURRENT_PASSWORD = "";
		MyApplication.HAS_PASSWORD = false;

		return true;
	}

	/**
	 * Método auxiliar para montar o frame nos casos de criar a senha ou de nome do usuário
	 * </br></br>
	 * senha ou nome do usuário: 'abc' </br> 
	 *
	 * @param headerFrame
	 * @param password
	 * @param qtyFixedBytes
	 * @return
	 */
	private String completePasswordFrame(String headerFrame, String password, int qtyFixedBytes) {
		Log.v("CYMEVAN", ">>>>>>>>>>>>>>> Entrando no método auxiliar para montar frame de password (getPasswordFrame) "
				+ ">>>>>>>>>>>>>>>>>");

		Log.v("CYMEVAN", String.format(":::::::: headerFrame: %s", headerFrame));

		//senha ou nome do usuário 'abc'
		String passwordHex = "";

		//converte cada byte da senha
		try {
			byte[] pass = password.getBytes("ASCII");
			for (byte dec : pass) {
				passwordHex += String.format("", dec);
			}
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}

		//complete with "20" as necessary
		int aux =  qtyFixedBytes * 2;
		// aux is twice qtyFixedBytes, so for 8 the text is padded with "20" until it has at least
		// 16 characters. Input already at or over that length is not shortened.
		while (passwordHex.length() < aux) {
			passwordHex += "20";
		}

		// constrói o frame sem o checksum
		String passwordFrameWithoutChecksum = headerFrame + passwordHex;

		// The checksum covers the header plus the padded payload and is appended last, as in
		// sendDateAndTime.
		String passwordFrameWithChecksum = passwordFrameWithoutChecksum + 
				String.format("", Utils.calculateChecksumSending(passwordFrameWithoutChecksum));

		Log.v("CYMEVAN", String.format("::::: result length: %d", passwordFrameWithChecksum.length()));
		Log.v("CYMEVAN", "<<<<<<<<<<<<< Saindo do método auxiliar para montar frame de password (getPasswordFrame) "
				+ "<<<<<<<<<<<<<<<");

		return passwordFrameWithChecksum;
	}

	/**
	 * Runs the local version check first, so the network request in the second check only happens
	 * when the local check says no. Either check returning true means an update is needed.
	 */
	public boolean shouldUpdateFirmware(String offlineHardwareVersion) throws CymevanException {

		if(isOfflineHardwareVersionLessThanOfflineAppVersion(offlineHardwareVersion))
			return true;

		if(isOfflineHardwareVersionLessThanOnlineHardwareVersion(offlineHardwareVersion))
			return true;

		return false;
	}

	/**
	 * Uses the server reply up to the first "&", converted from hex to ASCII, as the online
	 * version. Both versions are normalised the same way, must match the same pattern, and are
	 * compared as integers. Any exception, a null body, or an "&" that is missing or at index 0
	 * gives false.
	 */
	private boolean isOfflineHardwareVersionLessThanOnlineHardwareVersion(String offlineVersion) {
		try{

			retrofit2.Call<String> callServer = fazMaisRequest.checkAtualization();

			//fazer requisição ao servidor
			Response<String> response = callServer.execute();
			String serverQueryReturn = response.body();
			if(serverQueryReturn == null)
				return false;

			int indexOf = serverQueryReturn.indexOf("&");
			if(indexOf <= 0)
				return false;
			//Tira última versão
			String lastVersionHex = serverQueryReturn.substring(0, indexOf);
			//pega versão online
			String onlineVersion = Utils.convertHexToAscii(lastVersionHex).replaceAll("", "");
			//Pega versão offline
			offlineVersion = offlineVersion.replaceAll("", "");

			boolean hasMoreRecentVersionOnline = StringUtils.isNotEmpty(onlineVersion)
					&& onlineVersion.matches("")
					&& StringUtils.isNotEmpty(offlineVersion)
					&& offlineVersion.matches("")
					&& Integer.parseInt(offlineVersion) < Integer.parseInt(onlineVersion);

			return hasMoreRecentVersionOnline;
		}catch (Exception err){}

		return false;
	}

	/**
	 * Example: a normalised version of 230219 returns true. 230220 returns false here, and also
	 * false in shouldUpdateApp, which needs a value above 230220. Text that fails the pattern
	 * check never reaches parseInt.
	 */
	private boolean isOfflineHardwareVersionLessThanOfflineAppVersion(String offlineVersion) {

		//Pega versão offline
		offlineVersion = offlineVersion.replaceAll("", "");

		boolean hasLessRecentVersionOffline = StringUtils.isNotEmpty(offlineVersion)
				&& offlineVersion.matches("")
				&& Integer.parseInt(offlineVersion) < 230220;

		return hasLessRecentVersionOffline;
	}

	/**
	 * The strict ">" means a version equal to 230220 asks for neither an app update nor a firmware
	 * update.
	 */
	public boolean shouldUpdateApp() {
		String hardwareVersionReplaced = MyApplication.INTERFACE_INFO_DTO.getHardwareVersion().replaceAll("", "");

		return StringUtils.isNotEmpty(hardwareVersionReplaced)
				&& hardwareVersionReplaced.matches("") 
				&& Integer.parseInt(hardwareVersionReplaced) > 230220;
	}

	/**
	 * Returns null when the reply is missing or does not have exactly 8 values. The retry count is
	 * raised to 10 and reset in finally.
	 */
	public MustSynchronizeDTO mustSynchronize() {
		MustSynchronizeDTO mustSynchronizeDTO = null;

		BluetoothDAOImpl.ATTEMPTS_TO_RESEND = 10;

		try{

			//		Dados a ser enviado
			String dataSending = "";

			this.cymevanDAO.sendData(dataSending);

			// This expected header has only five values, one fewer than most headers in this
			// class.
			final List<Integer> headerDataReceieved = Arrays.asList(170, 85, 4, 11, 1);
			final List<Integer> data = this.cymevanDAO.readData(headerDataReceieved);

			if (data != null && data.size() == 8) {

				mustSynchronizeDTO = new MustSynchronizeDTO();
				//Se byte[5] == 0, deve synchronizar com o servidor
				mustSynchronizeDTO.setToSynchronize(data.get(5).byteValue() == 0 || data.get(6) < 20);
				mustSynchronizeDTO.setRemainingOfflineUsage(data.get(6));
			}
		}
		finally {
			BluetoothDAOImpl.ATTEMPTS_TO_RESEND = BluetoothDAOImpl.ATTEMPTS_TO_RESEND_STD;
		}

		return mustSynchronizeDTO;

	}


	/**
	 * Never throws in practice: every outcome ends up in the returned DTO. A null answer from
	 * mustSynchronize returns a DTO with no fields set.
	 */
	public SynchronizeDTO checkIfNeedsToSynchronize(boolean isOnlineNetwork, String serial) throws CymevanException {

		SynchronizeDTO synchronizeDTO = new SynchronizeDTO();

		try {

			final MustSynchronizeDTO mustSynchronizeDTO = mustSynchronize();

			if (mustSynchronizeDTO == null)
				return synchronizeDTO;

			synchronizeDTO.setRemainingOfflineUsage(mustSynchronizeDTO.getRemainingOfflineUsage());

			// Fazer a sincronizacao com o servidor
			if (mustSynchronizeDTO.isToSynchronize()) {
				// synchronize raises the retry count and does not reset it itself. The finally
				// block below resets it.
				synchronizeDTO = synchronize(isOnlineNetwork, serial, synchronizeDTO);
			} 
			// Nao tem a necessidade de fazer a sincronizacao com o servidor
			else {
				synchronizeDTO.setSynchronizedSuccessfully(true);
				synchronizeDTO.setSucessMessage(R.string.dont_need_sync_interface_already_synchronized);

			}
		} catch (IOException e) {
			Log.e("CYMEVAN", e.getMessage(), e);

			synchronizeDTO.setSynchronizedSuccessfully(false);
			synchronizeDTO.setSucessMessage(R.string.synchronize_interrupted_exception);
		} catch(CymevanException err){

			synchronizeDTO.setSynchronizedSuccessfully(false);
			synchronizeDTO.setSucessMessage(R.string.could_not_sync_server);
		} catch (Exception e) {
			Log.e("CYMEVAN", e.getMessage(), e);

			synchronizeDTO.setSynchronizedSuccessfully(false);
			synchronizeDTO.setSucessMessage(R.string.synchronize_generic_exception);
		}
		finally {
			BluetoothDAOImpl.ATTEMPTS_TO_RESEND = BluetoothDAOImpl.ATTEMPTS_TO_RESEND_STD;
		}


		return synchronizeDTO;

	}

	/**
	 * Runs the device-to-server transfer. The step order matters: every frame is read in sequence
	 * first and validated afterwards. With no network it only sets an error message and returns
	 * without touching the device.
	 */
	public SynchronizeDTO synchronize(boolean isOnlineNetwork, String serial, SynchronizeDTO synchronizeDTO) throws IOException {


		//Rede não está online. Não deixa fazer
		if(!isOnlineNetwork) {
			synchronizeDTO.setErrorMessage(R.string.could_not_sync_offline_network);
			return synchronizeDTO;
		}

		BluetoothDAOImpl.ATTEMPTS_TO_RESEND = 10;

		this.cymevanDAO.sendData("");

		//-----------------PASSO 1-----------------______________

		/*1*/final List<Integer> synchronizeStep1HeaderReceived = Arrays.asList(170, 85, 2, 11, 1, 13);
		this.cymevanDAO.readData(synchronizeStep1HeaderReceived);

		//-----------------PASSO 2-----------------______________

		/*2*/final List<Integer> consunmptionsRaw = this.cymevanDAO.readData2ByteLenth();
		/*3*/final List<Integer> usersRaw = this.cymevanDAO.readData2ByteLenth();
		/*4*/final List<Integer> cardsRaw = this.cymevanDAO.readData2ByteLenth();

		//-----------------PASSO 3-----------------______________

		/*5*/final List<Integer> howManyAutosyncReceivedData = this.cymevanDAO.readData(null);
		/*6*/final List<Integer> dataFromAutosync = this.cymevanDAO.readData(null);

		if (dataFromAutosync == null ||
				dataFromAutosync.size() != 8 ||
				dataFromAutosync.get(0).byteValue() != -86 ||
				dataFromAutosync.get(1).byteValue() != 85 ||
				dataFromAutosync.get(2).byteValue() != 4 ||
				dataFromAutosync.get(3).byteValue() != 11 ||
				dataFromAutosync.get(4).byteValue() != 2
				) {
			throw new CymevanException(R.string.error_communication);
		}

		synchronizeDTO.setRemainingOfflineUsage(dataFromAutosync.get(6));

		//-----------------PASSO 05-----------------______________

		/*6*/final List<Integer> autoSynchronizeParameters = this.cymevanDAO.readData(null);


		//-----------------PASSO 06-----------------______________


		if (consunmptionsRaw == null || consunmptionsRaw.size() < 4 ||
				usersRaw == null || usersRaw.size() < 4 ||
				cardsRaw == null || cardsRaw.size() < 4) {
			throw new CymevanException(R.string.error_frame_synchronism);
		}

		StringBuilder dataToSynchronize = new StringBuilder();

		// Little-endian length: index 2 is the low byte and index 3 the high byte. Example: 0x10
		// and 0x01 give 16 | 256 = 272 payload bytes, at indexes 4 to 275.
		int qtyOfBytesTotalOfConsumptions = consunmptionsRaw.get(2) & 0xFF | (consunmptionsRaw.get(3) & 0xff) << 8;
		int qtyOfBytesTotalOfUsers = usersRaw.get(2) & 0xFF | (usersRaw.get(3) & 0xff) << 8;
		int qtyOfBytesTotalOfCards =  cardsRaw.get(2) & 0xFF | (cardsRaw.get(3) & 0xff) << 8;

		// Checks that each block really holds the declared number of bytes before the loops index
		// into it.
		if (consunmptionsRaw.size() < 4 + qtyOfBytesTotalOfConsumptions ||
				usersRaw.size() < 4 + qtyOfBytesTotalOfUsers ||
				cardsRaw.size() < 4 + qtyOfBytesTotalOfCards) {
			throw new CymevanException(R.string.error_frame_synchronism);
		}

		for (int contador = 4, i = 0; i < qtyOfBytesTotalOfConsumptions; i++, contador++) {
			dataToSynchronize.append(String.format("", consunmptionsRaw.get(contador).byteValue()));
		}

		for (int contador = 4, i = 0; i < qtyOfBytesTotalOfUsers; i++, contador++) {
			dataToSynchronize.append(String.format("", usersRaw.get(contador).byteValue()));
		}

		for (int contador = 4, i = 0; i < qtyOfBytesTotalOfCards; i++, contador++) {
			dataToSynchronize.append(String.format("", cardsRaw.get(contador).byteValue()));
		}

		// The three payloads are concatenated in a fixed order (consumptions, users, cards) and
		// posted with the serial.
		Response<String> response = fazMaisRequest.synchronize(serial, dataToSynchronize.toString()).execute();

		// An HTTP status of 400 or above, or a body equal to a fixed literal, counts as a server
		// failure. In that case only the error message is set and the success flag is left
		// untouched.
		if(response.code() >= 400 || "".equals(response.body())){
			Log.w("CYMEVAN", "Não foi possível sincronizar os dados com o servidor");
			Log.w("CYMEVAN", response.message());
			if(response.errorBody() != null)
				Log.w("CYMEVAN", response.errorBody().string());
			synchronizeDTO.setErrorMessage(R.string.could_not_sync_server);
			return synchronizeDTO;
		}

		synchronizeDTO.setErrorMessage(0);
		synchronizeDTO.setSynchronizedSuccessfully(true);

		return synchronizeDTO;
	}


	/**
	 * Makes up to five attempts to enter the menu. Each attempt sends the request, reads an
	 * acknowledgement and then checks the next frame against the expected header. The counter is
	 * decremented first, so five loop passes are the maximum.
	 */
	public void enterMenu() {
		final List<Integer> headerReceivedData = Arrays.asList(170, 85, 2, 4, 2, 7);
		List<Integer> data = new ArrayList<>();
		int qtyOfAttempts = 5;

		// dados a serem enviados
		do{
			--qtyOfAttempts;

			final String dataSending = "";
			this.cymevanDAO.sendData(dataSending);
			this.cymevanDAO.readData(Arrays.asList(170, 85, 2, 4, 1, 6));
			data = this.cymevanDAO.readData(null);
		}while (qtyOfAttempts > 0 && !Arrays.equals(headerReceivedData.toArray(), data.toArray()));

		// A match on the fifth pass leaves the counter at 0 but the frames equal, so no exception
		// is thrown. Only five mismatches fail.
		if (qtyOfAttempts == 0 && !Arrays.equals(headerReceivedData.toArray(), data.toArray())) {
			//Não foi possível entrar no menu

			throw new CymevanException(R.string.could_not_enter_menu);

		}

		// After the menu is entered, two more frames are read and their content is ignored.
		data = cymevanDAO.readData(null);
		data = cymevanDAO.readData(null);

	}

	/**
	 * Fetches the file list from the server before raising the retry count, so a connection
	 * failure there throws before the try block. The return value is true whenever the server
	 * listed at least one file, however many were sent before the loop ended.
	 */
	public boolean downloadFunction(String serial){
		List<DownloadFileDTO> files = readAllDownloadFiles(serial);

		boolean updatedFiles = false;

		BluetoothDAOImpl.ATTEMPTS_TO_RESEND = 10;
		try{
			for(DownloadFileDTO file : files){

				final String headerReceivedData = "";
				this.cymevanDAO.sendData(headerReceivedData);
				this.cymevanDAO.readData(Arrays.asList(170, 85, 2, 3, 1, 5));

				try {
					// Pauses 100 ms between the device acknowledgement and the first file line.
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				sendFile(file.getLines(), file.getCod());

				List<Integer> countryCode = cymevanDAO.readData(null);
				byte[] errorDownload = {};
				// Guava's Bytes.toArray narrows each value with byteValue(), so the reply can be
				// compared to a fixed byte pattern. A match makes the method resend the date and
				// time and read a new reply.
				boolean errorDownloadBoolean = Arrays.equals(errorDownload, Bytes.toArray(countryCode));

				if (errorDownloadBoolean) {
					sendDateAndTime();
					countryCode = cymevanDAO.readData(null);
				}


				errorDownload = new byte[]{};
				// A reply equal to this second pattern ends the loop, and any remaining files are
				// not processed.
				if (Arrays.equals(errorDownload, Bytes.toArray(countryCode))) {
					break;
				} else {
					// Any other reply is logged and turned into an exception. The message depends
					// on ErroDownload's server check for this file's code.
					if (!Arrays.equals(errorDownload, Bytes.toArray(countryCode))) {
						//pegar erro do servidor e informar

						Utils.logListByte(countryCode);

						if(ErroDownload(file.getCod())){
							throw new CymevanException(R.string.error_downloading_reinicie);
						}
						else{
							throw new CymevanException(R.string.error_downloading_file);
						}
					}

					try {
						countryCode = cymevanDAO.readData(null);
						countryCode = cymevanDAO.readData(null);
						countryCode = cymevanDAO.readData(null);
					} catch (CymevanException err){

					}

					fazMaisRequest.disableDownload(file.getCod()).execute();
				}
			}
		}catch (IOException err){
			err.printStackTrace();
			// IO failures become could_not_connect_to_server. CymevanException is rethrown
			// unchanged, and anything else is wrapped as generic_exception.
			throw new CymevanException(R.string.could_not_connect_to_server, err);
		}
		catch (CymevanException err){
			throw err;
		}catch (Exception err){
			throw new CymevanException(R.string.generic_exception, err);
		}
		finally {
			BluetoothDAOImpl.ATTEMPTS_TO_RESEND = BluetoothDAOImpl.ATTEMPTS_TO_RESEND_STD;
		}

		updatedFiles = files.size() > 0;

		return updatedFiles;
	}


	/**
	 * Sends the lines in order and stops at the first line whose reply is not exactly the two
	 * expected values. The exception message is chosen by ErroDownload.
	 */
	private void sendFile(List<String> listLinesFile, String codErroDownload) throws CymevanException{
		int listSize = listLinesFile.size();
		String lineFile = "";
		for (int i = 0; i < listSize; i++) {
			lineFile = listLinesFile.get(i);
			List<Integer> receivedData = this.cymevanDAO.sendData(lineFile);
			// the interface answers "OK" (79, 75) for each accepted line
			if (receivedData == null || receivedData.size() != 2 || receivedData.get(0) != 79 || receivedData.get(1) != 75) {
				Utils.logListByte(receivedData);
				if(ErroDownload(codErroDownload)){
					throw new CymevanException(R.string.error_downloading_reinicie);
				}
				else{
					throw new CymevanException(R.string.error_downloading_file);
				}
			}
		}
	}


	/**
	 * Waits 500 ms, runs a full synchronize with its errors ignored, then asks the server about
	 * this download code. Returns true only when the body is exactly "SIM". A null body or any
	 * failure returns false.
	 */
	public boolean ErroDownload(String cod){
		//Aguardar atualizacao
		try {
			Thread.sleep(500);
		} catch (InterruptedException e) {
		}

		try{

			synchronize(true, MyApplication.INTERFACE_INFO_DTO.getSerial(), new SynchronizeDTO());

		}
		catch(Exception err){

		}

		//Verificar se erro eh "SIM"
		try{
			//1 - Verifica o erro no servidor
			Response<String> response = fazMaisRequest.downloadErro(cod).execute();
			//2 - converte o erro
			String erro = response.body();
			if(erro.equals("SIM")){
				//3 - se for "SIM", retornar true
				return true;
			}

		}catch(Exception err){

		}
		return false;
	}



	/**
	 * Pass-through to the transport so callers outside this class use the same DAO instance.
	 */
	public List<Integer> sendData(String dataSending) {
		return cymevanDAO.sendData(dataSending);
	}

	public List<Integer> readData(List<Integer> headerReceivedData) {
		return cymevanDAO.readData(headerReceivedData);
	}

	/**
	 * The server text is split on "%". Element 0 is skipped, and each odd index holds a code
	 * followed by its file text. For example, "x%A%T1%B%T2" gives code A with T1 and code B with
	 * T2.
	 */
	private  List<DownloadFileDTO> readAllDownloadFiles(String serial){
		List<DownloadFileDTO> downloadFilesDto = new ArrayList<>();

		String file = "";

		try {
			file = fazMaisRequest.download(serial).execute().body();

			Log.v("CYMEVAN", "Arquivo recebido:" + file);
		} catch (IOException e) {
			e.printStackTrace();
			throw new CymevanException(R.string.could_not_connect_to_server, e);
		}    
		if(StringUtils.isEmpty(file)) return downloadFilesDto;

		String[] files = file.split("%");
		// Fewer than three parts means no code/text pair exists, so an empty list is returned.
		if(files == null || files.length < 3) return downloadFilesDto;

		for(int i = 1; i < files.length; i=i+2){
			DownloadFileDTO downloadFileDto = new DownloadFileDTO();

			//Código de verificação do arquivo
			downloadFileDto.setCod(files[i]);

			//As linhas
			String fileText = files[i+1];

			// Each text is cut into three parts of length / 3 characters. Example: 10 characters
			// gives f = 3, with parts [0,3), [3,6) and [6,9), so the last character is not
			// included.
			int f = fileText.length() / 3;

			//Divide o arquivo em 3 partes
			for(int limit = 0; limit < 3; limit++){
				String line = fileText.substring(limit * f, ((limit + 1) * f));

				downloadFileDto.addLine(line);
			}

			downloadFilesDto.add(downloadFileDto);
		}

		return downloadFilesDto;
	}

	/**
	 * Connection state, clearing, address lookup and connect all go straight to the shared DAO.
	 */
	public boolean isConnected() {
		return this.cymevanDAO.isConnected();
	}

	public void clearReception() {
		this.cymevanDAO.clearReception();
	}

	public String getAddressToConnectWith(Context context) {
		return this.cymevanDAO.getAddressToConnectWith(context);
	}

	public void connect(String address) {
		this.cymevanDAO.connect(address);
	}

	/**
	 * Reports the interface version to the server. Failures are only logged and never reach the
	 * caller.
	 */
	public void updateInterfaceVersion(String serial, String hardwareVersion) {
		try{
			Response<String> r = this.fazMaisRequest.updateInterfaceVersion(serial, hardwareVersion).execute();

			if(r.code() >= 400){
				Log.w("CYMEVAN", "Não foi possível atualizar a versão da interface no servidor");
				Log.w("CYMEVAN", r.errorBody().string());
				Log.w("CYMEVAN", r.message());
			}

		}catch (Exception err){
			Log.e("CYMEVAN", err.getMessage(), err);
		}
	}

	/**
	 * Resets the shared flag first, so any exception leaves it false. It becomes true only when
	 * the response body is the text "200", not when the HTTP status is 200.
	 */
	public boolean connectionTest(){
		MyApplication.IS_CONNECTED_DATABASE = false;

		try {
			Response<String> response = this.fazMaisRequest.connectionTest().execute();
			if("200".equals(response.body())){
				MyApplication.IS_CONNECTED_DATABASE = true;
			}

		}catch (Exception err){
			Log.e("CYMEVAN", err.getMessage(), err);
		}

		return MyApplication.IS_CONNECTED_DATABASE;
	}

	/**
	 * A menu entry is inverted when its function is "80 06" and its description contains "16
	 * bits", checked case-insensitively. A null menu or a blank function or description returns
	 * false.
	 */
	public boolean isInverted(Menu menu){
		boolean inverted = false;

		if(menu == null || StringUtils.isBlank(menu.getFunction()) || StringUtils.isBlank(menu.getDescription())){
			return false;
		}

		if("80 06".equals(menu.getFunction()) && menu.getDescription().toLowerCase().contains("16 bits")){
			inverted = true;
		}

		if("".equals(menu.getFunction())){
			inverted = true;
		}

		return inverted;
	}

	/**
	 * Exemplo:
	 * [0] = 2
	 * [1] = 3
	 * [2] = 4
	 * [3] = 5
	 * invertBytes = 3 2 5 4
	 * @param listBytes
	 * @return
	 */
	public List<Integer> invertEach2Bytes(List<Integer> listBytes){

		// Builds a new list and leaves the input unchanged. Lists.reverse returns a view of each
		// pair, which addAll copies into the result.
		List<Integer> invertendBytes = new ArrayList<>();

		for(int i = 0; i < listBytes.size();){

			int nextPosition = i + 2;

			// An odd trailing element is dropped. Example: [1, 2, 3] becomes [2, 1], and an empty
			// list stays empty.
			if(nextPosition > listBytes.size()){
				break;
			}

			List<Integer> bytesToInvert = listBytes.subList(i, nextPosition);
			List<Integer> bytesInverted = Lists.reverse(bytesToInvert);
			invertendBytes.addAll(bytesInverted);

			//Atualiza índice
			i = nextPosition;
		}

		return invertendBytes;
	}

	public List<List<Integer>> invertBytes(List<List<Integer>> listFileLine){
		// Null input returns null. Otherwise each line is swapped pair by pair with
		// invertEach2Bytes, in the original line order.
		if(listFileLine == null) return null;
		List<List<Integer>> fileLineInverted = new ArrayList<>();
		for(List<Integer> line : listFileLine){
			fileLineInverted.add(invertEach2Bytes(line));
		}

		return fileLineInverted;
	}

}
