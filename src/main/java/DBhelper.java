/*
 * Opens a SQLite connection to Mark.db inside the Mark Util Config folder, relative to the working
 * directory, and creates two tables if they are missing. DBconn must run first, because
 * createDB_table uses the statement it stores.
 */
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class DBhelper {	//подключение к базе SQLite в папке настроек
	public Connection conn;
	public Statement statmt;
	public ResultSet resSet;
	
	public void DBconn() throws ClassNotFoundException, SQLException {
		Class.forName("org.sqlite.JDBC");
		// The relative path makes the database follow whatever folder the process was started in.
		conn = DriverManager.getConnection("jdbc:sqlite:Mark Util Config/Mark.db");
		statmt = conn.createStatement();
	}
	
	public void createDB_table() throws SQLException {
		statmt.execute("CREATE TABLE IF NOT EXISTS Mark_table (typePack TEXT, iddev TEXT, pass BLOB, date TEXT, "
				+ "time TEXT, byte512 TEXT, listCount TEXT, ipAddress TEXT)");
		statmt.execute("CREATE TABLE IF NOT EXISTS Mark_table_Kvit (iddev TEXT, date TEXT, time TEXT, Kom BLOB, "
				+ "Send TEXT, pass BLOB, date_send TEXT, time_send TEXT)");
	}
}
