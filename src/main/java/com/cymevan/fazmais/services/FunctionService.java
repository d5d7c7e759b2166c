/*
 * Builds hex-text command frames for the device, appends a checksum, sends them through the shared
 * CymevanService and checks the replies. Each frame starts "00 55 AA", then a length byte, an
 * opcode and a payload, and Utils.calculateChecksumSending supplies the last byte. enterCarga and
 * buy read answer frames by prefix pattern, turn their bytes into a CargaDTO or BuyingResultVO,
 * and throw CymevanException with a string resource when the answer does not match. executeCarga
 * checks the value returned by sendData. sendOk, sendCancel and sendConfirmButtonPressed send
 * frames without checking any reply.
 */
package com.cymevan.fazmais.services;

import android.util.Log;

import com.cymevan.fazmais.R;
import com.cymevan.fazmais.dao.impl.BluetoothDAOImpl;
import com.cymevan.fazmais.dto.CargaDTO;
import com.cymevan.fazmais.exceptions.CymevanException;
import com.cymevan.fazmais.utils.Utils;
import com.cymevan.fazmais.vo.BuyingResultVO;
import com.cymevan.fazmais.vo.CargaReleaseVO;
import com.cymevan.fazmais.vo.CargaStateVO;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class FunctionService {

    private static FunctionService INSTANCE;
    private CymevanService cymevanService;

    private FunctionService() {
        cymevanService = CymevanService.getInstance();
    }

    /**
     * Created on the first call and reused after that. It shares the CymevanService instance.
     */
    public static FunctionService getInstance() {
        if(INSTANCE == null) {
            INSTANCE = new FunctionService();
        }
        return INSTANCE;
    }

    /**
     * Raises the receive timeout to 5000 ms for this exchange only. The first four hex digits of
     * the code are the order number, and a reply counts only if it echoes that number in its bytes
     * 5 and 6.
     */
    public CargaDTO enterCarga(final String inputCargaCode, final String chargeValueInUINT32) {
        CargaDTO result = new CargaDTO();
        try {
            BluetoothDAOImpl.RX_TIMEOUT_MS = 5000;

            final String inputString = inputCargaCode.replace(" ", "");
            // Example: inputCargaCode "0A 1F" gives inputString "0A1F", high 10 and low 31. With
            // fewer than four hex digits, substring throws before anything is sent.
            final Integer orderNumberHighDigit = Integer.parseInt(inputString.substring(0,2) , 16);
            final Integer orderNumberLowDigit = Integer.parseInt(inputString.substring(2,4) , 16);

            // Without an attached value the length byte is 05 and the attached value length is 00
            String envioData = "00 55 AA 05 07 00 " + inputCargaCode + " 00";
            // With a value, the length byte becomes 0x15 and the attached length 0x10. The value
            // is appended right after "10" with no separator added, so any spacing must come with
            // the value.
            if(chargeValueInUINT32 != null && !StringUtils.isEmpty(chargeValueInUINT32)) {
                envioData = "00 55 AA 15 07 00 " + inputCargaCode + " 10" + chargeValueInUINT32;
            }

            // The checksum is computed over the frame text built so far and appended as two
            // uppercase hex digits.
            byte checksum = Utils.calculateChecksumSending(envioData);
            envioData = envioData + String.format("%02X", checksum);
            cymevanService.sendData(envioData);

            // The first read waits for a frame starting 170, 85, any length, opcode 0x07 (the
            // opcode sent) and 0x01. The second read takes the next frame with no pattern, and
            // both are read before any check.
            List<Integer> readDataTx = cymevanService.readData(Arrays.asList(170, 85, null, 0x07, 0x01));
            List<Integer> readDataOpcode = cymevanService.readData(null);

            // Byte 7 is stored as the state whenever at least 10 bytes arrived, even if the shape
            // checks below fail.
            if (readDataTx != null && readDataTx.size() >= 10 ) {
                result.setCargaStateVO(CargaStateVO.find(readDataTx.get(7)));
            }

            // A 10-byte reply with state 0x01 carries the release type in byte 8.
            if(readDataTx != null && readDataTx.size() == 10 &&
                    readDataTx.get(3) == 0x07 && readDataTx.get(4) == 0x01 &&
                    readDataTx.get(5).byteValue() == orderNumberHighDigit.byteValue() && readDataTx.get(6).byteValue() == orderNumberLowDigit.byteValue()
                    && readDataTx.get(7) == 0x01) {

                result.setCargaReleaseVO(CargaReleaseVO.find(readDataTx.get(8)));

            }else if(readDataTx != null && readDataTx.size() == 15 &&
                    readDataTx.get(3) == 0x07 && readDataTx.get(4) == 0x01 &&
                    readDataTx.get(5).byteValue() == orderNumberHighDigit.byteValue() && readDataTx.get(6).byteValue() == orderNumberLowDigit.byteValue()
                    && readDataTx.get(7) == 0x02) {

                // A 15-byte reply with state 0x02 carries two quantities in bytes 8 and 9, then
                // two big-endian 16-bit prices in bytes 10–13.
                result.setQtyUsed(readDataTx.get(8));
                result.setQtyToAllowUsage(readDataTx.get(9));
                int priceToAllowPartiallyHigh = ((readDataTx.get(10)&0xFF) << 8);
                int priceToAllowPartiallyLow = (readDataTx.get(11)&0xFF);
                // The & 0xFF masks keep each byte within 0–255 before combining. Example: bytes
                // 0x01 and 0x2C give (1 << 8) | 44 = 300.
                int priceToAllowPartially = priceToAllowPartiallyHigh | priceToAllowPartiallyLow;
                result.setPriceToAllowPartially(priceToAllowPartially);
                int priceToAllowTotallyHigh = ((readDataTx.get(12)&0xFF) << 8);
                int priceToAllowTotallyLow = (readDataTx.get(13)&0xFF);
                result.setPriceToAllowTotally(priceToAllowTotallyHigh | priceToAllowTotallyLow );
            }

            // The second frame must hold 0x04, 0x05, 0x02 at indexes 2–4. Otherwise the call fails
            // even though a state may already be stored in result.
            if(readDataOpcode == null || !(readDataOpcode.get(2) == 0x04 && readDataOpcode.get(3) == 0x05 && readDataOpcode.get(4) == 0x02)) {
                throw new CymevanException(R.string.could_not_enter_carga);
            }

        }finally {
            // Restores the standard timeout on every path, including parse or send exceptions.
            BluetoothDAOImpl.RX_TIMEOUT_MS = BluetoothDAOImpl.RX_STD_TIMEOUT_MS;
        }

        return result;
    }


    /**
     * Success requires sendData to return exactly the two bytes 79 and 75 ("OK" in ASCII). Null or
     * any other answer throws could_not_enter_carga. Unlike enterCarga, this method leaves the
     * receive timeout unchanged.
     */
    public void executeCarga(String inputCargaCode) {
        //00 55 AA 03 0D 00 0000

        String sendData = "00 55 AA 03 0D 00 " + inputCargaCode;
        byte checksum = Utils.calculateChecksumSending(sendData);
        sendData = sendData + String.format("%02X", checksum);
        List<Integer> readDataTx = cymevanService.sendData(sendData); //OK

        if(readDataTx == null || !(readDataTx.size() == 2 && readDataTx.get(0) == 79 && readDataTx.get(1) == 75)) {
            throw new CymevanException(R.string.could_not_enter_carga);
        }

    }


    public BuyingResultVO buy(CargaReleaseVO typeBuy) {
        String typeBuyCode;
        // Only TOTALLY and PARTIAL map to a code; any other value throws before anything is sent.
        switch (typeBuy) {
            case TOTALLY: typeBuyCode = "00"; break;
            case PARTIAL: typeBuyCode = "01"; break;
            default: throw new CymevanException(R.string.buying_type_not_found);
        }

        final String requestReleaseSending = String.format("00 55 AA 03 08 00 %s", typeBuyCode);
        final String requestReleaseSendingToCRC = String.format("%s %02X", requestReleaseSending, Utils.calculateChecksumSending(requestReleaseSending));

        try {
            cymevanService.sendData(requestReleaseSendingToCRC);
            // Waits for a reply frame starting 170, 85, 3.
            List<Integer> readDataTx = cymevanService.readData(Arrays.asList(170, 85, 3));
            // This exact 7-byte reply makes the method send the date and time first, then read the
            // purchase reply again.
            if(readDataTx != null && readDataTx.size() == 7 && readDataTx.get(0) == 170 && readDataTx.get(1) == 85
                    && readDataTx.get(2) == 3 && readDataTx.get(3) == 2 && readDataTx.get(4) == 0 && readDataTx.get(5) == 5 && readDataTx.get(6) == 9) {

                cymevanService.sendDateAndTime();
                readDataTx = cymevanService.readData(Arrays.asList(170, 85, 3));
            }
            if (readDataTx != null && readDataTx.size() == 7 ) {
                // A valid answer echoes opcode 8 with 1 in byte 4. Byte 5 then gives the result: 2
                // for success, 3 for insufficient credits.
                if( readDataTx != null && readDataTx.get(0) == 170 && readDataTx.get(1) == 85
                        && readDataTx.get(2) == 3 && readDataTx.get(3) == 8 && readDataTx.get(4) == 1) {
                    if(readDataTx.get(5) == 2) {
                        return BuyingResultVO.SUCCESS;
                    } else if(readDataTx.get(5) == 3) {
                        return BuyingResultVO.INSUFFICIENT_CREDITS;
                    }
                }
            }
        }catch (Exception ex) {
            // Every exception, including CymevanException from the service, is only logged here,
            // so it ends in the generic buying error below.
            Log.e("CYMEVAN", ex.getMessage(), ex);
        }
        // Reached for any status other than 2 or 3, for any malformed reply and after any caught
        // exception.
        throw new CymevanException(R.string.error_buying_carga);
    }


    /**
     * Envia OK pressionado com mensagem informada pelo usuário.
     *
     * @param messageTypeByUser mensagem informada pelo usuario
     */
    public void sendOk(String messageTypeByUser) {
        StringBuilder messageTypeByUserInHex = new StringBuilder();
        for(int i = 0; i < messageTypeByUser.length(); i++){
            // Each character becomes its char code in hex. Example: "AB" gives "4142".
            messageTypeByUserInHex.append(String.format("%02X", (int) messageTypeByUser.charAt(i)));
        }
        // The length byte counts the opcode byte, the 00, the 01 sub-code and one byte per
        // character. Example: "AB" gives "00 55 AA 05 12 00 01 4142" before the checksum.
        final String sendTokenReleaseVoucherStringToSendUntilCancel = String.format("00 55 AA %02X 12 00 01 %s", messageTypeByUser.length()+3, messageTypeByUserInHex.toString());
        final String sendTokenReleaseVoucherStringToSendUntilCancelToCRC = String.format("%s%02X", sendTokenReleaseVoucherStringToSendUntilCancel, Utils.calculateChecksumSending(sendTokenReleaseVoucherStringToSendUntilCancel));
        cymevanService.sendData(sendTokenReleaseVoucherStringToSendUntilCancelToCRC);
    }


    /**
     * Envia comando que cancela digitacao do token pelo usuário.
     */
    public void sendCancel() {
        // A fixed frame with its checksum already included. Sub-code 02 of opcode 0x12 cancels,
        // where sendOk uses sub-code 01.
        final String sendTokenCancelVoucherString = "00 55 AA 03 12 00 02 16";
        cymevanService.sendData(sendTokenCancelVoucherString);
    }

    /**
     * Envia comando que valida clique no botão Sim/Não.
     *
     * @param ok true caso o botão clicado tenha sido Sim.
     */
    public void sendConfirmButtonPressed(boolean ok) {
        // Opcode 0x13 with sub-code 01 for yes or 02 for no. The last byte of each string is its
        // precomputed checksum.
        if(ok) {
            String sendConfirmValidationSimYesString = "00 55 AA 03 13 00 01 16";
            cymevanService.sendData(sendConfirmValidationSimYesString);
        }else {
            String sendConfirmValidationSimNoString = "00 55 AA 03 13 00 02 17";
            cymevanService.sendData(sendConfirmValidationSimNoString);
        }
    }

}
