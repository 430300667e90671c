/*
 * Starts a tray-resident Swing utility. On the event thread, main creates the config and log
 * folders, sends stderr to a new log file, writes a default port file if none exists, and loads
 * its values. It then takes an exclusive file lock so that a second instance exits, builds the
 * window, opens the database, starts two receiver threads, prints stored rows to stdout and
 * installs a tray menu. The public static fields hold the frame, text areas, ports and lock
 * objects, so the constructor must run before anything touches the frame or text areas.
 */
import java.awt.AWTException;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Image;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.Rectangle;
import java.awt.SystemColor;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.Reader;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.text.DefaultCaret;

import net.miginfocom.swing.MigLayout;

public class Mark_main {
	public static JFrame frmMarkServerUtil;
	/**
	 * Scratch copy of the frame's extended-state bitmask, written by both the Hide button and the
	 * tray Show item.
	 */
	public static int state;
	public static DBhelper bd;
	public static File lockFile;
	public static FileChannel channel;
	/**
	 * Stays null until tryLock succeeds, and unlockFile relies on that null check.
	 */
	public static FileLock lock;
	public static JTextArea textArea;
	public static JTextArea textArea_and;
	/**
	 * Raw strings from port.properties; each is null if its key or the whole file is missing, and
	 * nothing here parses them.
	 */
	public static String port_dev;
	public static String port_and;
	public static String ping_key;
	
	public static void main(String[] args) 
	{
		// All startup runs on the event dispatch thread because it creates Swing components.
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				try {
					File dirPath  = new File("Mark Util Config/log");	//директория для логов
					// mkdirs also creates the parent "Mark Util Config", so the properties and
					// lock files below have a folder to live in.
					if (!dirPath.isDirectory()){ dirPath.mkdirs();}
					
					// Each start sends stderr to a new log file named date_time.txt, in the form 6
					// digits, underscore, 6 digits. Log folder failures are swallowed by the empty
					// catch beside it, and the default config is still written.
					try {System.setErr(new PrintStream(new File("Mark Util Config/log/" + Mark_main.getDate()+"_"+Mark_main.getTime() +".txt")));} catch (IOException e) {}
					try {
					String con_text = "device_port = 8389\nandroid_port = 8189\npingkey = testping";
					File config = new File("Mark Util Config/port.properties");			//файл настроечный
					// Defaults are written only when the file is absent, so an edited file is
					// never overwritten.
					if (!config.exists()){
						config.createNewFile();
						PrintWriter out = new PrintWriter(config.getAbsolutePath());
						try { out.print(con_text); } finally {out.close();}
					}
					} catch (IOException e) {}
					
					try {
					Properties props = new Properties();
					InputStream inputStream = new FileInputStream(new File("Mark Util Config/port.properties"));
					Reader reader = new InputStreamReader(inputStream, "UTF-8");
					// A missing file or a bad read is caught and printed, which leaves the port
					// fields null.
					props.load(reader);
					reader.close();
					port_dev = props.getProperty("device_port");	
					port_and = props.getProperty("android_port");
					ping_key = props.getProperty("pingkey");
					System.out.println("port1 = " + port_dev + " port2 = " + port_and);
					} catch (Exception ex) {System.out.println(ex.toString());}
					
					lockFile = new File("Mark Util Config/Check.lock");
					channel = new RandomAccessFile(lockFile, "rw").getChannel();	//захват файла лока
					lock = channel.tryLock();	// лочим файл
					// tryLock returns null when another process holds the lock, so this instance
					// shows a message and quits before it registers any hook.
					if (lock == null) {channel.close(); JOptionPane.showMessageDialog(null,"Mark Server Util is already running!!!");	System.exit(0);}

					 // The hook is registered only after the lock is held, so normal exit and
					 // System.exit both run unlockFile.
					 Runtime.getRuntime().addShutdownHook(new ShutdownHook());
					
					new Mark_main();
					frmMarkServerUtil.setVisible(true);
					
					// Any exception from the database calls jumps to the outer catch, so the
					// receivers and tray are then never set up, though the window stays shown.
					bd = new DBhelper();
					bd.DBconn();
					bd.createDB_table();
					
					new Thread(new Receive_Device()).start();
					new Thread(new Receive_Android()).start();
					
					// ReadDB reads through bd.statmt, so it needs DBconn and createDB_table to
					// have run first.
					ReadDB();
					
					//Обработчик трея
					if (!SystemTray.isSupported()) {        System.out.println("SystemTray is not supported");        return;}
			            final PopupMenu popup = new PopupMenu();
			            // createImage ignores its argument when looking up the resource and always
			            // loads tray.png, returning null if that resource is absent.
			            final TrayIcon trayIcon = new TrayIcon(createImage("tray icon"));
			            final SystemTray tray = SystemTray.getSystemTray();
			            MenuItem showItem = new MenuItem("Show");
			            MenuItem aboutItem = new MenuItem("About");
			            MenuItem exitItem = new MenuItem("Exit");
			            popup.add(showItem);
			            popup.add(aboutItem);
			            popup.add(exitItem);
			            trayIcon.setPopupMenu(popup);
		            try {
		                tray.add(trayIcon);} catch (AWTException e) {System.out.println("TrayIcon could not be added.");return;}

			            trayIcon.addActionListener(new ActionListener() {
							@Override
							public void actionPerformed(ActionEvent e) {}});
			            
			            showItem.addActionListener(new ActionListener() {
							@Override
							public void actionPerformed(ActionEvent e) {
								state = frmMarkServerUtil.getExtendedState(); // get window state
								// Clearing the ICONIFIED bit keeps other bits. For example,
								// ICONIFIED|MAXIMIZED_BOTH becomes MAXIMIZED_BOTH, and ICONIFIED
								// alone becomes NORMAL (0).
								state = state & ~JFrame.ICONIFIED; // clear minimized bit
								frmMarkServerUtil.setExtendedState(state); // restore window state
								frmMarkServerUtil.setVisible(true);	}});   // pop up window
			            
			            aboutItem.addActionListener(new ActionListener() {
							@Override
							public void actionPerformed(ActionEvent e) {
								JOptionPane.showMessageDialog(null,"Version 1.0\nDeveloper: Sample Author");	}});
			            
			            exitItem.addActionListener(new ActionListener() {
							@Override
							public void actionPerformed(ActionEvent e) {
								// System.exit triggers the shutdown hook, which releases and
								// deletes the lock file.
								tray.remove(trayIcon);	System.exit(0); }});
			            
				} catch (Exception e) { e.printStackTrace(); }
			}
		});
	}
	public static void unlockFile() {		//освобождение лока
        // Releases the lock first, then closes the channel and deletes the file; it does nothing
        // when no lock was taken.
        try {if (lock != null) {lock.release();channel.close();lockFile.delete(); }} 
        catch (IOException e) {e.printStackTrace();}
    }
	
	static class ShutdownHook extends Thread {
	    public void run() {	unlockFile();  }	
	}
	
	 //получение ресурса с выводом ошибки
	 protected static Image createImage(String description) {
		    // The name is resolved relative to this class's location; on failure the message
		    // prints the null URL, not the name.
		    URL imageURL = Mark_main.class.getResource("tray.png");
		    if (imageURL == null) { System.err.println("Resource not found: " + imageURL); return null; }
		     else {
		      return (new ImageIcon(imageURL, description)).getImage();
		    }
		 }
	
	/**
	 * Reuses bd.resSet for two queries in turn and only prints each row to stdout; the window's
	 * text areas are not touched.
	 */
	public static void ReadDB() throws ClassNotFoundException, SQLException{
		bd.resSet = bd.statmt.executeQuery("SELECT * FROM Mark_table");
		while(bd.resSet.next()){
			String iddev = bd.resSet.getString("iddev"); String date = bd.resSet.getString("date");
			String listCount = bd.resSet.getString("listCount"); String time = bd.resSet.getString("time");
			String ip = bd.resSet.getString("ipAddress");
			System.out.println("ip = " + ip + " iddev = " + iddev + " date = " + date + " time = " + time +
					" listCount = " + listCount + "\n");}
		
		bd.resSet = bd.statmt.executeQuery("SELECT * FROM Mark_table_Kvit");
		while(bd.resSet.next()){
			String iddev = bd.resSet.getString("iddev"); String date = bd.resSet.getString("date");
			String time = bd.resSet.getString("time"); String send = bd.resSet.getString("Send");
			String date_s = bd.resSet.getString("date_send"); String time_s = bd.resSet.getString("time_send");
			System.out.println("111iddev = " + iddev + " date = " + date + " time = " + time 
					+ " send = " + send + " Дата отправки = " + date_s + " Время отправки = " + time_s + "\n");}
	}
	
	public Mark_main() {	initialize();	}
	private void initialize() {
		
		ImageIcon img = new ImageIcon(Mark_main.class.getResource("tray.png"));
		frmMarkServerUtil = new JFrame();
		frmMarkServerUtil.setTitle("Mark Server Util");
		frmMarkServerUtil.setSize(new Dimension(885, 600));
		frmMarkServerUtil.setIconImage(img.getImage());
		frmMarkServerUtil.setMaximumSize(new Dimension(885, 600));
		frmMarkServerUtil.setMinimumSize(new Dimension(400, 300));
		// Maximized bounds match the maximum size, so maximizing gives an 885x600 window at the
		// screen origin.
		frmMarkServerUtil.setMaximizedBounds(new Rectangle(0, 0, 885, 600));
		// Closing only hides the window, so the process keeps running and the tray Show item
		// brings it back.
		frmMarkServerUtil.setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);
		
		JButton btnHide = new JButton("Hide");

		btnHide.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				state = frmMarkServerUtil.getExtendedState();			
				// Sets the ICONIFIED bit and then hides the window; the tray Show handler reverses
				// both steps.
				state = state | Frame.ICONIFIED;               
				frmMarkServerUtil.setExtendedState(state);		
				frmMarkServerUtil.setVisible(false);}});
		
		// Two columns about 418 and 459 pixels wide, with a 23-pixel row for the button above a
		// 507-pixel row for the text panes.
		frmMarkServerUtil.getContentPane().setLayout(new MigLayout("", "[418.00px][459.00px]", "[23px][507px]"));
		frmMarkServerUtil.getContentPane().add(btnHide, "cell 0 0,alignx left,aligny top");
		
		JScrollPane scrollPane = new JScrollPane(); scrollPane.setAlignmentX(Component.RIGHT_ALIGNMENT);
		// textArea_and fills the right cell of the lower row, and textArea below fills the left
		// cell.
		frmMarkServerUtil.getContentPane().add(scrollPane, "cell 1 1,grow");
		
		textArea_and = new JTextArea();
		textArea_and.setForeground(SystemColor.BLACK);
		textArea_and.setEditable(false);
		DefaultCaret caret1 = (DefaultCaret)textArea_and.getCaret();
		// ALWAYS_UPDATE moves the caret on every document change, even from other threads, so
		// appended text scrolls into view.
		caret1.setUpdatePolicy(DefaultCaret.ALWAYS_UPDATE);
		scrollPane.setViewportView(textArea_and);
	
		JScrollPane scrollPane_1 = new JScrollPane();
		frmMarkServerUtil.getContentPane().add(scrollPane_1, "cell 0 1,grow");
		
		textArea = new JTextArea();
		textArea.setForeground(SystemColor.BLACK);
		textArea.setEditable(false);
		DefaultCaret caret = (DefaultCaret)textArea.getCaret();
		caret.setUpdatePolicy(DefaultCaret.ALWAYS_UPDATE);
		scrollPane_1.setViewportView(textArea);
	}
	
	/**
	 * Six digits, two each for year, month and day. Combined with getTime it forms the log file
	 * name.
	 */
	public static String getDate(){
	Date now=new Date();
	DateFormat formatter=new SimpleDateFormat("yyMMdd");
	String s=formatter.format(now); 
	return s;
	}
	
	/**
	 * 24-hour clock, two digits each for hours, minutes and seconds. Two starts within the same
	 * second would get the same log name.
	 */
	public static String getTime(){
	Date now=new Date();
	DateFormat formatter=new SimpleDateFormat("HHmmss");
	String s=formatter.format(now);
	return s;
	}
}
