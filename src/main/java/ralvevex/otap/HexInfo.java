/*
 * Holds the summary of one hex file as plain fields, each with a getter and a setter: name, date,
 * size, number of packets and estimated seconds. It does no checks or arithmetic of its own.
 */
package ralvevex.otap;

import java.util.Date;

// Resumen de un fichero .hex (nombre, fecha, tamano y paquetes)
public class HexInfo {
	String name;
	Date date;
	int numPackets;
	int size;
	double estimatedSeconds;

	public void setName(String name) { this.name = name; }
	public String getName() { return name; }

	public void setDate(Date date) { this.date = date; }
	public Date getDate() { return date; }

	public void setNumPackets(int numPackets) { this.numPackets = numPackets; }
	public int getNumPackets() { return numPackets; }

	public void setSize(int size) { this.size = size; }
	public int getSize() { return size; }

	public void setEstimatedSeconds(double estimatedSeconds) { this.estimatedSeconds = estimatedSeconds; }
	public double getEstimatedSeconds() { return estimatedSeconds; }
}
