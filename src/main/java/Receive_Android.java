/*
 * Runs a UDP server for Android clients: it binds the port taken from Mark_main, opens a database
 * through DBhelper, then loops forever on 44-byte datagrams. Each datagram whose last two bytes
 * match a CRC-16 of the first 42 (mixed with bytes 1 and 5) is dispatched on its two-character
 * ASCII type. Types 01 and 02 look up Mark_table records and answer with data, no-data or bad-key
 * replies, 07 stores a command in Mark_table_Kvit and acknowledges it, and 09 deletes records. A
 * datagram equal to Mark_main.ping_key gets a text reply regardless of the checksum. Progress goes
 * to Mark_main.textArea_and and standard error.
 */
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.sql.PreparedStatement;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

public class Receive_Android implements Runnable{
/**
 * Columns of the last matched Mark_table row, overwritten on each reply with data.
 */
String iddev_bd,date,time,byte512,listCount;
/**
 * pass_read holds request bytes 6 to 9; pass_bd holds the pass column of the current result row,
 * and Arrays.equals compares them byte by byte.
 */
byte[] pass_bd,pass_read;
/**
 * Counts 01 and 02 requests that passed the checksum; shown in the log as the request number.
 */
long zp_count=0;
int port;

/**
 * Setup failures (bad port text, database or socket errors) reach the outer catch and end the
 * thread; failures while handling one datagram are caught inside the loop, logged, and the next
 * datagram is awaited.
 */
public void run(){
try{ 	
System.err.println("android:Запуск андроид:\n");
    port=Integer.parseInt(Mark_main.port_and);
    DBhelper db_android=new DBhelper();
    db_android.DBconn();
System.err.println("android:Подключено к БД\n");
    Mark_main.textArea_and.append(" Запуск: Успешно\n");
    Mark_main.textArea_and.append(" Подключение к порту "+port+": ");
    DatagramSocket dsoc=new DatagramSocket(port);
System.err.println("android:Подключено к порту\n");
    // Requests are 42 payload bytes plus 2 checksum bytes; longer datagrams are truncated to this
    // buffer, which is reused for every receive.
    byte[] buffer =new byte[44];
    DatagramPacket packet =new DatagramPacket(buffer,buffer.length);
    Mark_main.textArea_and.append("Успешно\n");
    Mark_main.textArea_and.append(" Ожидание данных от Android устройств:\n");
System.err.println("android:Ожидание данных от Android устройств:\n");
System.err.println("android:-------------------------------------------------------------\n");

for (;;){
    try{
    dsoc.receive(packet);
System.err.println("android:data_res_and="+tobtstr(buffer)+"\n");
		// Only the received length is used, so the ping check below compares the whole datagram
		// text.
		String msg=new String(buffer,0,packet.getLength());
        // Uppercase hex of the two trailing checksum bytes, e.g. 0x1A and 0x05 give "1A05".
        String crc_from=String.format("%02X", buffer[42])+String.format("%02X", buffer[43]);

        byte[] data42=new byte[42];
        System.arraycopy(buffer, 0, data42, 0, data42.length); 
        byte[] crc_from_me=tobt(getCRC16(data42,data42.length));	//System.arraycopy()-Копирует часть (данные длиной equals.data.length) массива src в массив dest с позиции srcOff = 0 (0-начало)
        byte[] data2=new byte[2]; 
        // The computed CRC is not compared directly: its high byte is XORed with buffer[1] and its
        // low byte with buffer[5]. Example: CRC "12ab" gives 0x12, 0xAB; with buffer[1]=0x31 and
        // buffer[5]=0x30 the expected trailer is 0x23, 0x9B.
        data2[0] = (byte)(buffer[1] ^ crc_from_me[0]);                                             
        data2[1] = (byte)(buffer[5] ^ crc_from_me[1]);                                          
		String crc_me=tobtstr(data2);
		// tobtstr yields lowercase hex while crc_from is uppercase, so the comparison must ignore
		// case.
		if (crc_me.equalsIgnoreCase(crc_from)){
        String type=new String(buffer,0,2);	
        if (type.equalsIgnoreCase("01") || type.equalsIgnoreCase("02")){
        	zp_count++;
    InetAddress ClientAddr=InetAddress.getByAddress(packet.getAddress().getAddress());
        int Clientport=packet.getPort();
        // The device id arrives as four decimal ASCII digits and is looked up as four uppercase
        // hex digits: "0255" becomes 255, then "ff", then "00FF". Non-digit text throws
        // NumberFormatException and the inner catch drops the packet.
        String iddev_zp=new String(buffer,2,4);
        int iddev_int=Integer.parseInt(iddev_zp);
        String iddev_zp_text=Integer.toHexString(iddev_int);
        while (iddev_zp_text.length() < 4){
            iddev_zp_text="0"+iddev_zp_text;
        }
		iddev_zp_text=iddev_zp_text.toUpperCase();
		pass_read=Arrays.copyOfRange(buffer,6,10);
		Mark_main.textArea_and.append(" Запрос №"+zp_count+" от "+iddev_zp_text+" IP: "+packet.getAddress().getHostAddress()+" Date = "+getDate()+" Time: "+getTime()+"\n");
		System.err.println("android:Запрос №"+zp_count+" от "+iddev_zp_text+" IP: "+packet.getAddress().getHostAddress()+" Date = "+getDate()+" Time: "+getTime()+"\n");
		// Bytes 12-13 are the month and 14-15 the year, joined year first as a date prefix, e.g.
		// "03" and "24" give the pattern "2403%".
		String mon_date=new String(buffer,12,2);
		String year_date=new String(buffer,14,2);
		System.out.println(year_date+mon_date);
		// Bytes 16-19 select the block by listCount for type 01 and are echoed back in the no-data
		// reply.
		String blok_num=new String(buffer,16,4);
        PreparedStatement ps=null;
        if (type.equalsIgnoreCase("01")){	
			// Type 01 asks for one block of a device's "!!" records in a given month; COUNT(*)
			// without GROUP BY returns a single row whose count is 0 when nothing matches.
			ps=db_android.conn.prepareStatement("SELECT COUNT(*)AS count,* FROM Mark_table WHERE typePack = ? AND iddev=? AND listCount=? AND date LIKE ?");
			ps.setString(1,"!!");
			ps.setString(2,iddev_zp_text);
			ps.setString(3,blok_num);
			ps.setString(4,year_date+mon_date+"%");
			db_android.resSet=ps.executeQuery();
        }
        if (type.equalsIgnoreCase("02")){	
			// Type 02 asks for a device's "??" records; the row also carries the largest date and
			// time concatenation.
			ps=db_android.conn.prepareStatement("SELECT COUNT(*)AS count,MAX(date||time),* FROM Mark_table WHERE typePack = ? AND iddev=?");
			ps.setString(1,"??");		
			ps.setString(2,iddev_zp_text);
			db_android.resSet=ps.executeQuery();
		}
        int count=0;
		while (db_android.resSet.next()) {
            count=db_android.resSet.getInt("count"); 
        	// Read before the count check; when count is 0 only the no-data branch can run.
        	pass_bd=db_android.resSet.getBytes("pass");        
		if (count==0) {
		// The no-data reply reuses the decimal id text as hex digits, e.g. "0200"+"0255"+"0001"
		// becomes bytes 02 00 02 55 00 01, zero-padded to 520 bytes.
		String send_no_data = "0200"+iddev_zp+blok_num;
		byte[] buf_no_data = tobt(send_no_data);
		byte[] d = Arrays.copyOf(buf_no_data, 520);
        DatagramPacket packet_to_send_no_data = new DatagramPacket (d, d.length, ClientAddr, Clientport);
		dsoc.send(packet_to_send_no_data);		
            Mark_main.textArea_and.append(" Ответ нет данных!\n");
System.err.println("android:Ответ нет данных!\n");
            }     
            
        // A matching password sends a header plus the stored byte512 text decoded by tobt as hex;
        // type 02 puts "0000" where type 01 puts the block number.
        if (count!=0 && Arrays.equals(pass_read,pass_bd)){
			iddev_bd = db_android.resSet.getString("iddev");
			date = db_android.resSet.getString("date");
			time = db_android.resSet.getString("time");
			byte512 = db_android.resSet.getString("byte512");
            listCount = db_android.resSet.getString("listCount");
       		String send_to_client="";
				if (type.equalsIgnoreCase("01")){
       				send_to_client = "0200"+iddev_zp+listCount+byte512;
       			}
    			if (type.equalsIgnoreCase("02")){
    				send_to_client = "0200"+iddev_zp+"0000"+byte512;
    			}	
       			byte[] buf_hed = tobt(send_to_client);
               DatagramPacket packet_to_send = new DatagramPacket (buf_hed, buf_hed.length, ClientAddr, Clientport);
       		dsoc.send(packet_to_send);
		Mark_main.textArea_and.append(" Ответ с данными!\n");
System.err.println("android:Ответ с данными!\n");
System.err.println("android:---------------------------------------------------------------------\n");
	        }
		if (count!=0 && !Arrays.equals(pass_read,pass_bd)){
			// A wrong password gets the header followed by ten 0x21 bytes.
			String send_to_client_badkey = "0200"+iddev_zp+"21212121212121212121";
			byte[] buf_hed_badkey = tobt(send_to_client_badkey);
            DatagramPacket packet_to_send_badkey = new DatagramPacket (buf_hed_badkey, buf_hed_badkey.length, ClientAddr, Clientport);
			dsoc.send(packet_to_send_badkey);
		Mark_main.textArea_and.append(" Ответ неверный ключ!\n");
System.err.println("android:Ответ неверный ключ!\n");
			}
       } 
		// Closed after the rows are read; the result set was kept in db_android.resSet.
		ps.close();
}

if (type.equalsIgnoreCase("07")){						//если пришли данные с командами
		String iddev_zp=new String(buffer,2,4);			//получаем iddev
        int iddev_int=Integer.parseInt(iddev_zp);
        String iddev_zp_text=Integer.toHexString(iddev_int);
        while (iddev_zp_text.length() < 4){
            iddev_zp_text="0"+iddev_zp_text;
        }
		iddev_zp_text=iddev_zp_text.toUpperCase();
		byte[] pass4b=Arrays.copyOfRange(buffer,6,10);	//получаем пароль
		// Bytes 10 to 41 carry a 32-byte command, stored as raw bytes with the 4-byte password and
		// Send set to "0".
		byte[] Kom=Arrays.copyOfRange(buffer,10,42);	//получаем команду
		System.err.println("android:Запрос c командой от "+iddev_zp_text+" IP: "+packet.getAddress().getHostAddress()+" Date = "+getDate()+" Time: "+getTime()+"\n");
		String date_do=getDate();
		String time_do=getTime();							//сохранение команды и пароля в БД
		PreparedStatement ps_ins = db_android.conn.prepareStatement("INSERT INTO Mark_table_Kvit ('iddev','date','time','Kom','Send','pass') VALUES (?,?,?,?,?,?);");
		ps_ins.setString(1,iddev_zp_text);
		ps_ins.setString(2,date_do);
		ps_ins.setString(3,time_do);
		ps_ins.setBytes(4,Kom);
		ps_ins.setString(5,"0");
		ps_ins.setBytes(6,pass4b);
		ps_ins.execute();	
		ps_ins.close();
		Mark_main.textArea_and.append(" Данные с командой!\n");
    	InetAddress ClientAddr=InetAddress.getByAddress(packet.getAddress().getAddress());
        int Clientport=packet.getPort();// отправляем подтверждение о получении
    	// The acknowledgement is plain ASCII, not hex-decoded like the 01/02 replies.
    	String send_to_clientok = "commandsendok";
    	byte[] buf_hed_ok = send_to_clientok.getBytes();
        DatagramPacket packet_to_sendok = new DatagramPacket (buf_hed_ok, buf_hed_ok.length, ClientAddr, Clientport);
		dsoc.send(packet_to_sendok);
        System.err.println("android:Данные с командой!\n");
}

if (type.equalsIgnoreCase("09")){
		String iddev_zp=new String(buffer,2,4);
        int iddev_int=Integer.parseInt(iddev_zp);
        String iddev_zp_text=Integer.toHexString(iddev_int);
        while (iddev_zp_text.length() < 4){
            iddev_zp_text="0"+iddev_zp_text;
        }
		iddev_zp_text=iddev_zp_text.toUpperCase();
		pass_read=Arrays.copyOfRange(buffer,6,10);
		Mark_main.textArea_and.append(" Запрос на удаление данных iddev="+iddev_zp_text+"\n");
		// Removes every Mark_table row of the device whose pass equals the four request bytes;
		// nothing is sent back.
		PreparedStatement ps_to_del=db_android.conn.prepareStatement("DELETE FROM Mark_table WHERE iddev=? AND pass=?");
		ps_to_del.setString(1,iddev_zp_text);
		ps_to_del.setBytes(2,pass_read);
		ps_to_del.execute();
		ps_to_del.close();
		Mark_main.textArea_and.append(" Удаление данных по запросу!\n");
System.err.println("android:Удаление данных по запросу!\n");
}

       }
// Checked for every datagram, outside the checksum test, comparing the received text with
// Mark_main.ping_key ignoring case.
if (msg.equalsIgnoreCase(Mark_main.ping_key)){
			InetAddress ClientAddr=InetAddress.getByAddress(packet.getAddress().getAddress());
       int Clientport=packet.getPort();
			String send_to_client = "test_ok";
			byte[] buf_hed = send_to_client.getBytes();
			DatagramPacket packet_to_send_1 = new DatagramPacket (buf_hed, buf_hed.length, ClientAddr, Clientport);
			dsoc.send(packet_to_send_1);
		}
	}catch(Exception e){System.out.println(e.toString());System.err.println("android:"+e.toString()+" st1");}
    } 
}catch(Exception e){System.out.println(e.toString());System.err.println("android:"+e.toString()+" st2");return;}

}

/**
 * Decodes hex text two characters per byte, e.g. "0a1F" gives 0x0A, 0x1F; an odd trailing
 * character is ignored because the length is halved, and non-hex characters throw
 * NumberFormatException.
 */
public final byte [] tobt (String hex)  {        
        final int arrLength = hex.length () >> 1;        
        final byte buf [] = new byte [arrLength];        
        for (int i = 0; i < arrLength; ++i) {            
            final int index = i << 1;            
            final String l = hex.substring (index, index + 2);            
            buf [i] = (byte)Integer.parseInt (l, 16);        
        }        
        return buf;    
}
/**
 * Encodes each byte as two lowercase hex digits, padding values below 0x10 with a zero, so 0x05
 * gives "05".
 */
public final String tobtstr (byte buf[]) {        
        final StringBuffer stringBuffer = new StringBuffer (2 * buf.length);        
        for (int i = 0; i < buf.length; ++i)
        {            
            if( (buf[i] & 0xff) < 0x10 )               
                stringBuffer.append("0");            
            	stringBuffer.append(Long.toString (buf[i] &    0xff, 16));        
        }        
        return stringBuffer.toString ();    
}

/**
 * Current local date as yyMMdd, the form stored in Mark_table_Kvit.
 */
public static String getDate(){
			Date now = new Date (); 
			DateFormat formatter = new SimpleDateFormat ("yyMMdd");
			String s = formatter.format (now);
			return s;
}
/**
 * Current local time as HHmmss in 24-hour form.
 */
public static String getTime(){
			Date now = new Date (); 
			DateFormat formatter = new SimpleDateFormat ("HHmmss");
			String s = formatter.format (now);
			return s;
}

/**
 * Bitwise reflected CRC-16 with polynomial 0x8408, initial value 0xFFFF and no final XOR over the
 * first len bytes. The value stays within 16 bits, so it is returned as lowercase hex left-padded
 * to four digits, e.g. 0xA3 gives "00a3".
 */
public String getCRC16(byte[] toCRC,int len){         
/*
Функция вычисляет CRC-16 кодировку строки данных.
*/
int crc=0xffff;
int i,c1;    //c1-полином
c1 = 0x8408;
for (int pos=0; pos<len; pos++){
// Masking with 0xff stops negative bytes from sign-extending into the upper bits.
crc ^=(0xff&toCRC[pos]); 
    for (i=8;i!=0;i--){
        if ((crc & 0x0001) != 0){
            crc>>=1; crc ^= c1;
        }else{
            crc>>=1;
        }
    }
}
String crc16=Integer.toHexString(crc);
while (crc16.length() != 4){
    crc16="0"+crc16;
}
return crc16;
} 

}
