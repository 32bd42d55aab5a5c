package ralvevex.otap;

// Datos de un nodo leidos de sus respuestas (scan y bootlist)
public class NodeInfo {
	String MAC;
	String PID;
	/**
	 * A plain String, unlike the Date in HexInfo, so no date format is checked when it is set.
	 */
	String date;
	String ID;

	public void setMAC(String MAC) { this.MAC = MAC; }
	public String getMAC() { return MAC; }

	public void setPID(String PID) { this.PID = PID; }
	public String getPID() { return PID; }

	public void setDate(String date) { this.date = date; }
	public String getDate() { return date; }

	public void setID(String ID) { this.ID = ID; }
	public String getID() { return ID; }
}
