/*
 * Runs a UDP listener for device packets: it opens the database through DBhelper and a socket on
 * the port taken from Mark_main.port_dev, then loops forever receiving up to 522 bytes at a time.
 * A packet whose trailing two-byte check matches and whose first two characters are "??" or "!!"
 * is stored as a row in Mark_table. After that, the Mark_table_Kvit row read for the same device
 * decides the 41-byte receipt sent back to the sender's address and port. Any packet whose text
 * equals Mark_main.ping_key is answered with "test_ok", and progress goes to Mark_main's text
 * areas and to standard error.
 */
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.sql.PreparedStatement;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

/**
 * Meant to run on its own thread, since run never returns while the socket works.
 */
public class Receive_Device implements Runnable {  //Прием данных от устройств
    /**
     * date, mdate and time are overwritten for every stored packet, so they only hold the stamps
     * of the last one.
     */
    public String date;
    public String time;
    public String mdate;
    int port;
    @Override
    public void run() {    //получить данные
    try{
        System.err.println("device:Запуск устройство:" + "\n");
        // A non-numeric port_dev throws here and lands in the outer catch, which ends the thread
        // before any socket is opened.
        port = Integer.parseInt(Mark_main.port_dev);

        DBhelper db_div = new DBhelper();
        // The single connection opened here serves every query in the receive loop, and its shared
        // resSet field is reassigned by each SELECT.
        db_div.DBconn();

        System.err.println("device:Подключено к БД" + "\n");
        Mark_main.textArea.append(" Запуск: Успешно\n" );
        Mark_main.textArea.append(" Подключение к порту " + port + ": " );

        DatagramSocket dsoc = new DatagramSocket(port);
        System.err.println("device:Подключено к порту" + "\n");
        // 522 bytes is 2 for type, 2 for device id, 4 for pass, 512 data bytes and 2 check bytes.
        byte []buffer = new byte[522];
        DatagramPacket packet = new DatagramPacket(buffer,buffer.length);

        Mark_main.textArea.append("Успешно" + "\n");
        Mark_main.textArea.append(" Ожидание данных от Mark устройств:\n");
        System.err.println("device:Ожидание данных от Mark устройств:\n");
        System.err.println("device:-------------------------------------------------------------\n");
        while (true){
            try {             //принять сигнал и записать данные в БД
                // The check below always works on the whole 522-byte buffer, whatever
                // packet.getLength() reports.
                dsoc.receive(packet); //получить пакет данных в buffer
                //buffer[520] buffer[521] контрольная сумма - XOR 22 и 26
                System.err.println("device:data_res_div=" + getHexString(buffer) + "\n");
                // Only the received length is turned into text, and it is used solely for the ping
                // comparison.
                String msg_res = new String(buffer, 0, packet.getLength());
                // byte512 covers bytes 8 to 521, so it is 514 bytes including the two check bytes,
                // and it is stored as 1028 hex characters.
                byte[] byte512 = Arrays.copyOfRange(buffer, 8, 522);
                byte[] data512 = Arrays.copyOfRange(buffer, 8, 520);
                // getCRC16 returns four hex digits, which tobt turns into two bytes, high byte
                // first; for example "1a2b" becomes {0x1A, 0x2B}.
                byte[] crc2 = tobt(getCRC16(data512, data512.length));
                // The expected check bytes are the CRC bytes XORed with data512[21] and
                // data512[25], which are buffer bytes 29 and 33; with data512[21] = 0x05 and CRC
                // high byte 0x1A, b21 is 0x1F.
                byte b21 = (byte) (data512[21] ^ crc2[0]);
                byte b25 = (byte) (data512[25] ^ crc2[1]);
                String chk = String.format("%02x", b21) + String.format("%02x", b25);
                // Both sides use %02x on a byte, which yields two unsigned hex digits even for
                // negative bytes, so the strings compare like for like.
                String vs = String.format("%02x", buffer[520]) + String.format("%02x", buffer[521]);

                // Packets that fail the check skip storage and the receipt, but still reach the
                // ping test below.
                if (chk.equalsIgnoreCase(vs)) {      //проверка контрольной суммы
                    String type = new String(buffer, 0, 2);
                    // Only these two packet types are stored; any other type that passes the check
                    // only prints the separator line.
                    if(type.equalsIgnoreCase("??") || type.equalsIgnoreCase("!!")) {
                        byte[] idd = Arrays.copyOfRange(buffer, 2, 4);      //состовляем все данные для отпавки в БД
                        String iddevtoBD = getHexString(idd);
                        byte[] pass = Arrays.copyOfRange(buffer, 4, 8);
                        date = getDate();
                        mdate = getMonthDate();
                        time = getTime();
                        String ipadd = packet.getAddress().getHostAddress();
                        String byte512HEX = getHexString(byte512);

                        try {   //запись данных в БД

                            // COUNT(*) always returns one row, so for "!!" packets the -1 is
                            // always replaced; "??" packets never use it.
                            int count = -1;
                            if (type.equalsIgnoreCase("!!")) {
                                PreparedStatement ps_count = db_div.conn.prepareStatement("SELECT COUNT(*)AS count FROM Mark_table WHERE typePack=? AND iddev=? AND date LIKE ?");
                                ps_count.setString(1, type);
                                ps_count.setString(2, iddevtoBD);
                                // mdate is yyMM, so the LIKE pattern counts this device's "!!"
                                // rows from the current month, and the count is taken before the
                                // new row is inserted.
                                ps_count.setString(3, mdate + "%");
                                db_div.resSet = ps_count.executeQuery();
                                while (db_div.resSet.next()) {
                                    count = db_div.resSet.getInt("count");

                                }
                                ps_count.close();
                            }
                            PreparedStatement ps = db_div.conn.prepareStatement("INSERT INTO Mark_table ('typePack','iddev','pass','date','time','byte512','listCount','ipAddress') VALUES (?,?,?,?,?,?,?,?);");

                            if (chk.equalsIgnoreCase(vs)) {
                                ps.setString(1, type);   //Проверка если сумма не сошлась
                            } else {
                                type = "00";
                                ps.setString(1, type);
                            }

                            ps.setString(2, iddevtoBD);
                            ps.setBytes(3, pass);
                            ps.setString(4, date);
                            ps.setString(5, time);
                            ps.setString(6, byte512HEX);
                            if (type.equalsIgnoreCase("!!")) {
                                String countDB =  String.valueOf(count);
                                // Left-pads the count to four characters, so 7 becomes "0007";
                                // counts of four or more digits are left as they are.
                                while (countDB.length() < 4) {   //дополнение нулями до 4 символов
                                    countDB = "0" + countDB;
                                }
                                ps.setString(7,countDB);
                            } else {
                                // "??" rows get listCount 0 as an integer instead of a padded
                                // string.
                                ps.setInt(7, 0);
                            }
                            ps.setString(8, ipadd);

                            ps.execute();
                            ps.close();
                            Mark_main.textArea.append("Новые данные от IP: " +
                                    packet.getAddress().getHostAddress() + " Дата: " + date +
                                    " Время: " + time + "\n");
                            System.err.println("device:Новые данные от id = " + iddevtoBD + " IP: " +
                                    packet.getAddress().getHostAddress() + " Дата: " + date +
                                    " Время: " + time + "\n");

                            // The receipt goes back to the sender's own address and source port.
                            InetAddress ClientAddr = InetAddress.getByAddress(packet.getAddress().getAddress());
                            int Clientport = packet.getPort();
                            int count_off = -1;
                            // The Send, Kom, pass, date and time values read below all come from
                            // the single result row of this aggregate query.
                            PreparedStatement ps_count_kv = db_div.conn.prepareStatement("SELECT COUNT(*)AS count,MAX(date||time),* FROM Mark_table_Kvit WHERE iddev=?");
                            ps_count_kv.setString(1, iddevtoBD);

                            db_div.resSet = ps_count_kv.executeQuery();
                            if (db_div.resSet.next()) {
                                count_off = db_div.resSet.getInt("count");
                                byte[] passFromBd = db_div.resSet.getBytes("pass");
                                String date1 = "";
                                String time1 = "";
                                // The receipt is always 41 zero-filled bytes: a 9-byte header from
                                // tobt, followed by Kom when it is copied in.
                                byte[] cop_arr = new byte[41];
                                String send_to_client;
                                // With no Mark_table_Kvit rows for the device, the reply is the
                                // header ending in 00.
                                if (count_off > 0) {
                                    String send = db_div.resSet.getString("Send");
                                    int send_int = Integer.parseInt(send);
                                    // A null or non-numeric Send throws, the inner catch logs it,
                                    // and no receipt is sent.
                                    if (send_int == 0) {
                                        // A pending command is only handed out in reply to a "??"
                                        // packet; an "!!" packet gets the 00 header.
                                        if (type.equalsIgnoreCase("??")) {
                                            byte[] Kom = db_div.resSet.getBytes("Kom");
                                            date1 = db_div.resSet.getString("date");
                                            time1 = db_div.resSet.getString("time");
                                            PreparedStatement ps_upd = db_div.conn.prepareStatement("UPDATE Mark_table_Kvit SET date_send=?,time_send=?,Send=? WHERE iddev=? AND date=? AND time=?");
                                            ps_upd.setString(1, getDate());
                                            ps_upd.setString(2, getTime());
                                            ps_upd.setString(3, "1");
                                            ps_upd.setString(4, iddevtoBD);
                                            ps_upd.setString(5, date1);
                                            ps_upd.setString(6, time1);
                                            System.err.println("pass = " + getHexString(pass) + " frombd = " + getHexString(passFromBd) + "\n");
                                            // The row is marked sent with the current date and
                                            // time only when the packet's four pass bytes equal
                                            // the stored pass bytes.
                                            if (Arrays.equals(pass, passFromBd)) {
                                                ps_upd.execute();
                                            }
                                            ps_upd.close();
                                            // The header differs from the other replies only in
                                            // its last byte, and it is sent even when the pass
                                            // check fails, just without Kom.
                                            send_to_client ="212121210000AAB501";
                                            byte[] kvit = tobt( send_to_client);
                                            System.arraycopy(kvit, 0, cop_arr, 0,kvit.length);
                                            // Kom must be at most 32 bytes to fit after the 9-byte
                                            // header in cop_arr.
                                            if (Arrays.equals(pass, passFromBd)) {
                                                System.arraycopy(Kom, 0, cop_arr, kvit.length,Kom.length);
                                            }
                                        } else {
                                            send_to_client ="212121210000AAB500";
                                            byte[] kvit = tobt( send_to_client);
                                            System.err.println("device:Квитанция = " + getHexString(kvit) + "\n");
                                            System.arraycopy(kvit, 0, cop_arr, 0,kvit.length);

                                        }
                                    } else {
                                        send_to_client ="212121210000AAB500";
                                        byte[] kvit = tobt( send_to_client);
                                        System.err.println("device:Квитанция = " + getHexString(kvit) + "\n");
                                        System.arraycopy(kvit, 0, cop_arr, 0,kvit.length);
                                    }
                                } else {
                                    send_to_client ="212121210000AAB500";
                                    byte[] kvit = tobt( send_to_client);
                                    System.err.println("device:Квитанция = " + getHexString(kvit) + "\n");
                                    System.arraycopy(kvit, 0, cop_arr, 0,kvit.length);
                                }
                                ps_count_kv.close();
                                // Sent whichever branch ran, so every stored packet that finds a
                                // Kvit result row is answered with exactly 41 bytes.
                                DatagramPacket packet_to_send = new DatagramPacket(cop_arr, cop_arr.length, ClientAddr, Clientport);
                                dsoc.send(packet_to_send);
                                Mark_main.textArea.append("Квитанция "+cop_arr.length+" байт на " + "IP:" + ClientAddr + " на порт:" + Clientport+"\n");
                                System.err.println("device:Квитанция "+cop_arr.length+" байт на " + "IP:" + ClientAddr + " на порт:" + Clientport+"\n");
                            }


                        } catch (Exception e) {
                            // Database or send errors end only the handling of this packet; the
                            // loop keeps receiving.
                            Mark_main.textArea.append( e.toString());
                            System.err.println(e.toString());

                        }
                    }
                    System.err.println("device:-------------------------------------------------------------\n");
                }
                    // Tested for every packet, including those that failed the check or were
                    // already stored.
                    if (msg_res.equalsIgnoreCase(Mark_main.ping_key)){
                        Mark_main.textArea_and.append("ping = ok" + "\n");
                        InetAddress ClientAddr = InetAddress.getByAddress(packet.getAddress().getAddress());
                        int Clientport = packet.getPort();
                        String send_to_client = "test_ok";
                        // getBytes uses the platform default charset, which for these ASCII
                        // characters gives 7 bytes.
                        byte[] buf_hed = send_to_client.getBytes();
                        DatagramPacket packet_to_send = new DatagramPacket(buf_hed,buf_hed.length, ClientAddr, Clientport);
                        dsoc.send(packet_to_send);


                    }


            } catch (Exception e) {
                // Errors while receiving or replying are logged, and the loop goes on to the next
                // packet.
                System.out.println(e.toString());
                System.err.println("device:" + e.toString() + " str1");
            }
        }
    } catch (Exception e) {
        // Reached only when setup fails, such as a bad port or a port already in use; the thread
        // then ends.
        System.err.println("device:" + e.toString() + " str2");
    }
    }

    /**
     * A new formatter is built on each call, and the result uses the default time zone, such as
     * "240315" for a date in March.
     */
    public static String getDate(){ //yyMMdd
        Date now = new Date();

        DateFormat formatter = new SimpleDateFormat("yyMMdd");

        String s = formatter.format(now);
        return s;
    }
    public static String getMonthDate(){ //yyMM
        Date now = new Date();

        DateFormat formatter = new SimpleDateFormat("yyMM");

        String s = formatter.format(now);
        return s;
    }
    public static String getTime(){ //HHmmss
        Date now = new Date();

        DateFormat formatter = new SimpleDateFormat("HHmmss");

        String s = formatter.format(now);
        return s;
    }

    /**
     * Reads two hex digits per byte; an odd-length string drops its final digit, and "ff" parses
     * to 255, which the cast stores as -1.
     */
    public final byte[] tobt(String hex) {
        int arrLength = hex.length() >> 1;
        byte buf[] = new byte[arrLength];

        for (int i = 0; i < arrLength; i++) {
            int index = i << 1;
            String l = hex.substring(index, index + 2);
            int v = Integer.parseInt(l, 16);
            buf[i] = (byte) v;
        }

        return buf;
    }
    protected static final char[] hexArray = "0123456789ABCDEF".toCharArray();
    /**
     * Masking with 0xff keeps negative bytes positive, so each byte gives exactly two uppercase
     * digits, e.g. {0x01, (byte)0xA3} gives "01A3".
     */
    public static String getHexString(byte[] b) {
        char[] hexChars = new char[b.length * 2];
        for( int j = 0; j < b.length; j++ ) {
            int v = b[j] & 0xff;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0f];
        }
        return new String(hexChars);
    }

    /**
     * A bytewise CRC-16 with initial value 0xFFFF, reflected polynomial 0x8408 and no final XOR,
     * computed over the first len bytes.
     */
    public String getCRC16(byte[] toCRC, int len)
    {
        int crc = 0xFFFF;
        int pos;
        int i;

        for ( pos = 0; pos<len; pos++) {
            crc ^= 0xff & toCRC[pos];

            // Each input byte is shifted out one bit per round, least significant bit first, and
            // the polynomial is XORed in whenever the bit that drops out is 1.
            for(i = 8; i != 0; i--){
                if ( (crc & 0x0001) != 0 ) {
                    crc >>= 1;
                    crc ^= 0x8408;
                } else
                    crc >>= 1;
            }
        }
        // crc never exceeds 0xFFFF, so the hex text is at most four digits and the loop only pads
        // on the left, for example "a3" becoming "00a3".
        String crc16 = Integer.toHexString(crc);
        while (crc16.length() != 4){
            crc16 = "0" + crc16;
        }
        return crc16;
    }


}
