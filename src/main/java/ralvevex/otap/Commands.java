/*
 * Drives an XBee radio attached to a serial port to manage remote nodes. Each command builds an
 * XBee API frame in the shared int array mensaje, writes it byte by byte, then parses the gateway
 * status and the node replies that follow. xbee_setup opens the port and configures the attached
 * module, and it must run before any command, because every command writes to outStream, reads
 * inStream and copies key_access into its frame. Each node command picks one of two frame layouts
 * from verWasp (11 or 12) and shifts its payload three bytes down when xbee_mode_send is
 * _802_15_4. Replies are framed by waitForData(int) and checked against the shared tablamsjes
 * list, so an identical frame is reported only once. Firmware goes from loadHexFile into data, is
 * sized by calculatePayload and calculatePackets, and is sent chunk by chunk by sendFirmware
 * through sendPacket.
 */
package ralvevex.otap;

import gnu.io.CommPortIdentifier;
import gnu.io.NoSuchPortException;
import gnu.io.PortInUseException;
import gnu.io.SerialPort;
import gnu.io.UnsupportedCommOperationException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

import processing.core.PApplet;

/**
 * All commands share mensaje, inStream and tablamsjes. Some command methods are synchronized on
 * the instance, so two of them cannot interleave their frames and replies; the others are not
 * synchronized.
 */
public class Commands {


	/**
	 * Every node reply that has been reported is stored here and compared, as a hex string,
	 * against each new reply; a frame identical to a stored one is ignored. No method in this
	 * class removes entries, so the list lasts as long as the object, and 127 is only the initial
	 * capacity.
	 */
	ArrayList<byte[]> tablamsjes = new ArrayList<byte[]>(127);
	/**
	 * These are the mode codes kept in xbee_mode_send and passed to xbee_setup as xbee_model.
	 * calculatePayload maps each code to a payload size. In the command builders only _802_15_4
	 * changes the frame layout; every other code uses the 16-bit header layout.
	 */
	public static final int _802_15_4 = 0;
	public static final int _ZB = 2;
	public static final int _DM = 4;
	public static final int _868 = 6;
	public static final int _900 = 8;
	
	/**
	 * When true, raw frames and parse steps are printed to stdout. It starts false and no method
	 * here changes it.
	 */
	boolean DEBUG=false;
	
	/**
	 * sendStart, deleteProgram, sendPacket and sendNumberLines send a frame at most this many
	 * times while the gateway status is nonzero or missing.
	 */
	static final int RETRIES = 5;
	static final String VERSION = "";

	private SerialPort serialPort;
	private OutputStream outStream;
	private InputStream inStream;

	/**
	 * Outgoing frame buffer shared by every builder. Index 0 holds the start byte, 1 and 2 the
	 * length, then the payload from index 3, and the checksum last. Each builder rewrites it from
	 * index 0 and sends only its own length, so values left past that length are never sent. The
	 * largest frame must fit in the 120 entries.
	 */
	int mensaje[] = new int[120];
	/**
	 * Set by xbee_setup or setNewAuthKey. Its first 8 characters go into every node command, so it
	 * must be set and at least 8 characters long before any command runs.
	 */
	String key_access;
	/**
	 * waitForData(int) appends to this path, as hex text, every frame whose length does not match;
	 * the default leaves logging off.
	 */
	String discardedDataFile = "";

	/**
	 * These three fields drive the rotating spinner printed by waitForData(int). lastPrintedTiempo
	 * counts polling ticks, and whenever it passes lastPrinted the bar advances one step and
	 * lastPrinted moves 300 ticks on.
	 */
	int stateBar=0, lastPrinted=0, lastPrintedTiempo=0;
	/**
	 * Chunk size in characters, set by calculatePayload; calculatePackets derives packets_to_send
	 * from it and from data.length().
	 */
	int max_payload;
	int channel;
	int packets_to_send=0;
	/**
	 * Stays _DM until xbee_setup overwrites it; _802_15_4 selects the short header with offset 3
	 * in every command builder.
	 */
	int xbee_mode_send=_DM;
	/**
	 * Firmware content filled by loadHexFile, either as hex text or as one char per byte.
	 * sendFirmware and getHexInfo read its length, so loadHexFile must run first.
	 */
	StringBuffer data;
	
	PApplet myParent = null;

	/**
	 * setNewChannel, setNewAuthKey and setNewEncKey save the current value here so that the
	 * matching restore method can put it back. A restore that runs before its set method uses the
	 * field's default value.
	 */
	private int oldChannel;
	private String oldAuthKey;
	/**
	 * The key given to xbee_setup. sendStart copies its first 16 characters ahead of a new key.
	 */
	private String encryptionKey;
	private String oldEncKey;
	/**
	 * Any value other than 11 or 12 makes every node command method send nothing, and the
	 * list-returning methods then return empty lists.
	 */
	private int verWasp=11; //default version: 11 (V11). Can bn changed to 12 (V12)
	/**
	 * xbee_setup sets this when encryption is requested. calculatePayload then lowers the 802.15.4
	 * size from 100 to 94 before taking off its 8 control bytes.
	 */
	private boolean enc=false;

// -----------------------------------------------------------------------------	
	public Commands(PApplet theParent) { this.myParent  = theParent; }
	public Commands() {  }
// -----------------------------------------------------------------------------

	public static String version(){
		return VERSION;
	}
	
	// Opens the port and cleans the reception buffer.
	public void openPortName(String portName) throws IOException{
		// Opens the port with a 5000 ms timeout and drains bytes already received, so a stale
		// frame cannot be taken for the reply to the next command. A missing or busy port is
		// reported on stderr and thrown on, so xbee_setup returns -1.
		try {
			CommPortIdentifier portId = CommPortIdentifier.getPortIdentifier(portName);

			// open serial port
			serialPort = (SerialPort) portId.open("ralvevexOtap",
					5000);
			
			// Port parameters are set before the streams are taken, so the drain below already
			// runs at the working settings.
			setSerialPortParameters(); // set port parameters

			// open the streams
			serialPort.notifyOnDataAvailable(true);
			outStream = serialPort.getOutputStream();
			inStream = serialPort.getInputStream();
			if(inStream.available() > 0){
//				Clean the rx buffer
				while(inStream.available() > 0){
					inStream.read();
				}
			}
		} catch (NoSuchPortException e) {
			System.err.println("The port: " + portName + " doesn't exists.");
			throw new IOException(e);
		} catch (PortInUseException e) {
			System.err.println("The port: " + portName + " is already been used by other program.");
			throw new IOException(e);
		}catch (IOException e) {
			// An IOException can only come after portId.open has returned, so serialPort is set
			// here, and closing it releases the port before the exception goes on.
			serialPort.close();
			System.err.println("Error opening the port: " + portName);
			throw e;
		}
	}

	// Sends an int as a byte down the serial port
	public void write(int what) {
		try{
			// Only the low 8 bits go out, so chars and ints in mensaje are cut to one byte each,
			// and the flush pushes every byte out at once. A failed write is printed and
			// swallowed, so the caller goes on to wait for a reply without knowing.
			outStream.write(what & 0xff);
			outStream.flush();
		}catch(Exception e){
			System.err.print("Error when writing to serial port.");
		}
	}

	// Configures the port parameters
	private void setSerialPortParameters() {
		try {
			// With either verWasp value, the port runs at 38400 baud with 8 data bits, 1 stop bit
			// and no parity.
			if(verWasp==11)serialPort.setSerialPortParams(
					38400,
					SerialPort.DATABITS_8,
					SerialPort.STOPBITS_1, 
					SerialPort.PARITY_NONE);
			else serialPort.setSerialPortParams(
					38400,
					SerialPort.DATABITS_8,
					SerialPort.STOPBITS_1, 
					SerialPort.PARITY_NONE);
			// Disables flow control
			serialPort.setFlowControlMode(SerialPort.FLOWCONTROL_NONE);
			} catch (UnsupportedCommOperationException ex) {
				System.err.print("Error when setting serial port parameters.");
			}
	}

	// Gets the Serial ports list
	public String[] getPortList(){
		@SuppressWarnings("unchecked")
		Enumeration<CommPortIdentifier> ports = CommPortIdentifier.getPortIdentifiers();
		ArrayList<String> portList = new ArrayList<String>();
		CommPortIdentifier com;

		while(ports.hasMoreElements()){
			com = ports.nextElement();
			// Other port types are left out, so every name returned can be cast to SerialPort by
			// openPortName.
			if(com.getPortType() == CommPortIdentifier.PORT_SERIAL){
				portList.add(com.getName());
			}
		}
		return portList.toArray(new String[0]);
	}

	// Closes the port
	public void close(){
		// Does nothing if no port was opened. The streams are closed first, and the port is closed
		// even when closing a stream throws.
		if(serialPort != null){
			try {
				outStream.close();
				inStream.close();
			} catch (IOException ex) {
				System.err.println("Error when closing the serial port");
			}
			serialPort.close();
		}
	}



	// sendStart
	// Sends a StartSession packet

	public synchronized void sendStart(int[] mac_dest, String ID_string, String date_string, int chanel, String newEncKey, String newAuthKey, boolean isBroadcast){
		// Builds a start-session frame for mac_dest, sends it until the gateway status is zero or
		// RETRIES attempts are used, then pauses one second. The frame carries at most one
		// optional part: a new channel when chanel is not -1, else the current and the new
		// encryption key when newEncKey is set, else a new auth key, else the current channel
		// field. ID_string needs at least 32 characters (7 for verWasp 12) and date_string at
		// least 12, or charAt throws.
		int offset=0;
		int offsetGw=0;
		int offsetData=0;
		// In the verWasp 11 layout, message_length 76 is the index of the checksum. With the
		// ZigBee header, the length field 0x49 = 73 counts indices 3 to 75, and 77 bytes go out
		// (indices 0 to 76).
		if (verWasp == 11){
			int message_length=76;

			mensaje[0]= 0x7E; //bit inicial

			if(xbee_mode_send==_802_15_4){
				mensaje[1]=0x00;  //long msg
				mensaje[2]=0x46;
				mensaje[3]=0x00; //tx 64bit headers
				// In 802.15.4 mode every payload index is lowered by 3. The payload written from
				// 16-offset then starts at index 13 and overwrites the three bytes just set at 13
				// to 15, which is why the length field is 0x46, three less than 0x49. offsetGw
				// shrinks the expected status frame from 11 bytes to 7.
				offset=3;
				offsetGw=4;
				offsetData=1;

			}else{//zigbee
				mensaje[1]=0x00;  //long msg
				mensaje[2]=0x49;
				mensaje[3]=0x10; // tx 16bit headers
			}

			mensaje[4]=0x52;

			mensaje[5]=mac_dest[0]; //Mac Destino
			mensaje[6]=mac_dest[1];
			mensaje[7]=mac_dest[2];
			mensaje[8]=mac_dest[3];
			mensaje[9]=mac_dest[4];
			mensaje[10]=mac_dest[5];
			mensaje[11]=mac_dest[6];
			mensaje[12]=mac_dest[7];

			mensaje[13]=0xFF; //to send

			mensaje[14]=0xFE;
			mensaje[15]=0x00;

			mensaje[16-offset]=0x00; //cifrado broadcast
			mensaje[17-offset]=0xFA; //comando start
			mensaje[18-offset]=0x01; //1 broadcast 2 unicast
			mensaje[19-offset]=0x23; //#1= 0x23 #2= 0x00

			mensaje[20-offset]=0x00;
			mensaje[21-offset]=0x56;                      
			mensaje[22-offset]=0x78; 
			// Before the offset shift, the first 8 characters of key_access fill indices 23 to 30,
			// the 32 ID characters fill 31 to 62 and the 12 date characters fill 63 to 74. Each
			// char is later sent as its low byte.
			for(int i=0;i<8;i++){
				mensaje[23+i-offset]= key_access.charAt(i);
			}
			for(int i=0;i<32;i++){
				mensaje[31+i-offset]= ID_string.charAt(i);
			}
			for(int i=0;i<12;i++){
				mensaje[63+i-offset]= date_string.charAt(i);
			}

			// The base length counts a one-byte channel field at index 75. The key pair replaces
			// that byte with 32 bytes, hence +31 on both the length field and message_length; an
			// 8-character auth key gives +7. Example, ZigBee with new keys: length 73+31 = 104,
			// checksum at index 107, 108 bytes sent.
			if (chanel != -1){
				//new channel
				mensaje[75-offset]=chanel;
			}else if(newEncKey!=null){
				for(int i=0;i<16;i++){
					// The current key comes from the encryptionKey field rather than from a
					// parameter, so xbee_setup must have stored a key of at least 16 characters.
					mensaje[75+i-offset]= encryptionKey.charAt(i);
				}
				for(int i=0;i<16;i++){ //new key
					mensaje[91+i-offset]= newEncKey.charAt(i);
				}
				mensaje[2]+=31;
				message_length+=31;
				//new key
			}
			else if(newAuthKey!=null){
				for(int i=0;i<8;i++){
					mensaje[75+i-offset]= newAuthKey.charAt(i);
				}
				mensaje[2]+=7;
				message_length+=7;
				//new pass
			}else //old channel
			{	mensaje[75-offset]=channel;}


			// checksum sums from index 3 up to, but not including, this index, so it must run
			// after every payload byte, optional ones included, is in place.
			mensaje[message_length-offset]=checksum(message_length-offset); // checksum

			// Only this log line depends on isBroadcast; the frame goes to mac_dest either way.
			if(!isBroadcast){
				System.out.print("Node: "+getHexString(mac_dest)+"\n");
			}else
			{	System.out.print("Node:all \n");}

			boolean ok;
			int retries=0;
			ok=false;

			do
			{ 

				// The whole frame is sent again on each retry. h runs up to and including
				// message_length-offset, so the checksum byte is sent too.
				for(int h=0; h<=message_length-offset;h++){
					write(mensaje[h]);

				}

				// waitForData consumes the start byte and the two length bytes of a reply whose
				// length field is 7 (3 in 802.15.4 mode) and leaves the rest in the stream. That
				// rest is read in from index 3, and index 0 is set by hand, so indices 1 and 2
				// stay zero.
				waitForData(11-offsetGw);

				try {
					byte [] gwReply = new byte[ 11-offsetGw];                
					gwReply[0]=0x7E;
					if (inStream.available() > 0) {
						inStream.read(gwReply,3,8-offsetGw); 
						if(DEBUG)System.out.print("gw start>>: "+ getHexString(gwReply) + "\n");

						// A nonzero byte at index 8-offset is printed as two hex digits and counts
						// as a failed attempt. A missing reply also leaves ok false, so both cases
						// use up a retry.
						if(gwReply[8-offset]!=0x00){ 
							ok=false; 
							System.err.println("Delivery error: "+Integer.toString((  gwReply[8-offset]  & 0xff )  + 0x100, 16).substring( 1 ));
						}else ok=true;

					}
					else System.err.println("Device doesn't respond");
				} catch (IOException e) {
					System.err.println("Error when sending start packet.");
				}
				retries+=1;           
			}           
			while(ok==false&& retries<RETRIES);

			// The one-second pause ends the method whether or not a zero status arrived; the
			// outcome is only printed, never returned.
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}      
//----------------------------------------------------------------------------------
		else if (verWasp == 12){
			int message_length=49;

			mensaje[0]= 0x7E; //bit inicial

			if(xbee_mode_send==_802_15_4){
				mensaje[1]=0x00;  //long msg
				mensaje[2]=0x2B;
				mensaje[3]=0x00; //tx 64bit headers
				offset=3;
				offsetGw=4;
				offsetData=1;

			}else{//zigbee
				mensaje[1]=0x00;  //long msg
				mensaje[2]=0x2E;
				mensaje[3]=0x10; // tx 16bit headers
			}

			mensaje[4]=0x52;

			mensaje[5]=mac_dest[0]; //Mac Destino
			mensaje[6]=mac_dest[1];
			mensaje[7]=mac_dest[2];
			mensaje[8]=mac_dest[3];
			mensaje[9]=mac_dest[4];
			mensaje[10]=mac_dest[5];
			mensaje[11]=mac_dest[6];
			mensaje[12]=mac_dest[7];

			mensaje[13]=0xFF; //to send

			mensaje[14]=0xFE;
			mensaje[15]=0x00;

			mensaje[16-offset]=0x00; //cifrado broadcast
			mensaje[17-offset]=0x3C; //comando start <
			mensaje[18-offset]=0x3D; //=
			mensaje[19-offset]=0x3E; //>
			mensaje[20-offset]=0x7A; //z
                   
			for(int i=0;i<8;i++){
				mensaje[21+i-offset]= key_access.charAt(i);
			}
			for(int i=0;i<7;i++){
				mensaje[29+i-offset]= ID_string.charAt(i);
			}
			for(int i=0;i<12;i++){
				mensaje[36+i-offset]= date_string.charAt(i);
			}

			if (chanel != -1){
				//new channel
				mensaje[48-offset]=chanel;
			}else if(newEncKey!=null){
				for(int i=0;i<16;i++){
					mensaje[48+i-offset]= encryptionKey.charAt(i);
				}
				for(int i=0;i<16;i++){ //new key
					mensaje[64+i-offset]= newEncKey.charAt(i);
				}
				// The +31 and +7 adjustments match the verWasp 11 branch, because here too the
				// optional part replaces a one-byte channel field.
				mensaje[2]+=31;
				message_length+=31;
				//new key
			}
			else if(newAuthKey!=null){
				for(int i=0;i<8;i++){
					mensaje[48+i-offset]= newAuthKey.charAt(i);
				}
				mensaje[2]+=7;
				message_length+=7;
				//new pass
			}else //old channel
			{	mensaje[48-offset]=channel;}


			mensaje[message_length-offset]=checksum(message_length-offset); // checksum

			if(!isBroadcast){
				System.out.print("Node: "+getHexString(mac_dest)+"\n");
			}else
			{	System.out.print("Node:all \n");}

			boolean ok;
			int retries=0;
			ok=false;

			do
			{ 
				for(int h=0; h<=message_length-offset;h++){
					write(mensaje[h]);
				}
				waitForData(11-offsetGw);
				try {
					byte [] gwReply = new byte[ 11-offsetGw];                
					gwReply[0]=0x7E;
					if (inStream.available() > 0) {
						inStream.read(gwReply,3,8-offsetGw); 
						if(DEBUG)System.out.print("gw start>>: "+ getHexString(gwReply) + "\n");

						if(gwReply[8-offset]!=0x00){ 
							ok=false; 
							System.err.println("Delivery error: "+Integer.toString((  gwReply[8-offset]  & 0xff )  + 0x100, 16).substring( 1 ));
						}else ok=true;

					}
					else System.err.println("Device doesn't respond");
				} catch (IOException e) {
					System.err.println("Error when sending start packet.");
				}
				retries+=1;           
			}           
			while(ok==false&& retries<RETRIES);

			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
        
    
	// deleteProgram
	// Deletes the program at some node
	// Three parameters: Node's mac address, Program ID and if it is a broadcast message or not

	public synchronized void deleteProgram(int[] mac_dest, String ID_string, boolean isBroadcast){
		// Sends a delete command with the program ID, retried as in sendStart. It then waits a
		// second and reads node replies through waitForData(boolean). For a broadcast it keeps
		// listening until 10 seconds pass without a new reply, and each new reply restarts the 10
		// seconds.
		if (verWasp == 11){
			int offset=0;
			int offsetGw=0;
			int offsetData=0;        
			mensaje[0]= 0x7E; //bit inicial

			if(xbee_mode_send==_802_15_4){
				mensaje[1]=0x00;  //long msg
				mensaje[2]=0x38;
				mensaje[3]=0x00; //tx 64bit headers
				offset=3;
				offsetGw=4;
				offsetData=1;

			}else{
				mensaje[1]=0x00;  //long msg
				mensaje[2]=0x3B;
				mensaje[3]=0x10; // tx 16bit headers
			}

			mensaje[4]=0x52;

			mensaje[5]=mac_dest[0]; //Mac Destino
			mensaje[6]=mac_dest[1];
			mensaje[7]=mac_dest[2];
			mensaje[8]=mac_dest[3];
			mensaje[9]=mac_dest[4];
			mensaje[10]=mac_dest[5];
			mensaje[11]=mac_dest[6];
			mensaje[12]=mac_dest[7];

			mensaje[13]=0xFF; //to send

			mensaje[14]=0xFE;
			mensaje[15]=0x00;

			mensaje[16-offset]=0x00; //cifrado broadcast
			mensaje[17-offset]=0xF8; //comando delete
			mensaje[18-offset]=0x01; //1 broadcast 2 unicast
			mensaje[19-offset]=0x23; //#1= 0x23 #2= 0x00

			mensaje[20-offset]=0x00;
			mensaje[21-offset]=0x56;                      
			mensaje[22-offset]=0x78; 
			for(int i=0;i<8;i++){
				mensaje[23+i-offset]= key_access.charAt(i);
			}

			for(int i=0;i<32;i++){
				mensaje[31+i-offset]= ID_string.charAt(i); 
			}

			// In verWasp 11 ZigBee mode, the length 0x3B = 59 covers indices 3 to 61 and the
			// checksum goes at 62, so 63 bytes are sent. In 802.15.4 mode all three numbers drop
			// by 3.
			mensaje[62-offset]=checksum(62-offset); // checksum


			boolean ok;
			int retries=0;
			ok=false;

			do
			{
				for(int h=0; h<63-offset;h++){
					write(mensaje[h]);                
				}
				waitForData(11-offsetGw);
				try {
					byte [] gwReply = new byte[ 11-offsetGw];                
					gwReply[0]=0x7E;
					if (inStream.available() > 0) {
						inStream.read(gwReply,3,8-offsetGw);

						if(gwReply[8-offset]!=0x00){
							ok=false;
							System.err.println("Delivery error: "+Integer.toString((  gwReply[8-offset]  & 0xff )  + 0x100, 16).substring( 1 ));
						}else ok=true;
					}

					else System.err.println("Device doesn't respond");
				} catch (IOException e) {
					System.err.println("Error when erasing program.");
				}

				retries+=1;
			}
			while(ok==false&& retries<RETRIES);
			try {
				Thread.sleep(1000);
				// One reply read happens even for a unicast; the loop below runs only for a
				// broadcast.
				waitForData(isBroadcast);
              
				long last_reply=System.nanoTime();

				// 10000000000L nanoseconds is 10 seconds. waitForData(boolean) returns true only
				// for a frame not seen before, so a repeated frame does not extend the wait.
				while(isBroadcast&&System.nanoTime()-last_reply <10000000000L){	           
					if(waitForData(isBroadcast))
						last_reply=System.nanoTime();
				}

			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
//----------------------------------------------------------------------------------
		else if (verWasp == 12){
			int offset=0;
			int offsetGw=0;
			int offsetData=0;        
			mensaje[0]= 0x7E; //bit inicial

			if(xbee_mode_send==_802_15_4){
				mensaje[1]=0x00;  //long msg
				mensaje[2]=0x1E;
				mensaje[3]=0x00; //tx 64bit headers
				offset=3;
				offsetGw=4;
				offsetData=1;
			}else{
				mensaje[1]=0x00;  //long msg
				mensaje[2]=0x21;
				mensaje[3]=0x10; // tx 16bit headers
			}

			mensaje[4]=0x52;

			mensaje[5]=mac_dest[0]; //Mac Destino
			mensaje[6]=mac_dest[1];
			mensaje[7]=mac_dest[2];
			mensaje[8]=mac_dest[3];
			mensaje[9]=mac_dest[4];
			mensaje[10]=mac_dest[5];
			mensaje[11]=mac_dest[6];
			mensaje[12]=mac_dest[7];

			mensaje[13]=0xFF; //to send

			mensaje[14]=0xFE;
			mensaje[15]=0x00;

			mensaje[16-offset]=0x00; //cifrado broadcast
			mensaje[17-offset]=0x3C; //comando <
			mensaje[18-offset]=0x3D; //=
			mensaje[19-offset]=0x3E; //>
			mensaje[20-offset]=0x78; //x

			for(int i=0;i<8;i++){
				mensaje[21+i-offset]= key_access.charAt(i);
			}

			for(int i=0;i<7;i++){
				mensaje[29+i-offset]= ID_string.charAt(i); 
			}

			// In verWasp 12 ZigBee mode, the length 0x21 = 33 covers indices 3 to 35, with the 7
			// ID characters at 29 to 35; the checksum is at 36 and 37 bytes are sent.
			mensaje[36-offset]=checksum(36-offset); // checksum


			boolean ok;
			int retries=0;
			ok=false;

			do
			{
				for(int h=0; h<37-offset;h++){
					write(mensaje[h]);                
				}
				waitForData(11-offsetGw);
				try {
					byte [] gwReply = new byte[ 11-offsetGw];                
					gwReply[0]=0x7E;
					if (inStream.available() > 0) {
						inStream.read(gwReply,3,8-offsetGw);

						if(gwReply[8-offset]!=0x00){
							ok=false;
							System.err.println("Delivery error: "+Integer.toString((  gwReply[8-offset]  & 0xff )  + 0x100, 16).substring( 1 ));
						}else ok=true;
					}

					else System.err.println("Device doesn't respond");
				} catch (IOException e) {
					System.err.println("Error when erasing program.");
				}

				retries+=1;
			}
			while(ok==false&& retries<RETRIES);
			try {
				Thread.sleep(1000);
				waitForData(isBroadcast);
              
				long last_reply=System.nanoTime();

				while(isBroadcast&&System.nanoTime()-last_reply <10000000000L){	           
					if(waitForData(isBroadcast))
						last_reply=System.nanoTime();
				}

			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
        
    
	// reset
	// Resets a node
	// Takes one parameter: Node's mac address

	public synchronized void reset (int[] mac_dest){
		// Sends two 20-byte frames to mac_dest that differ only in the byte at index 18 (0x04,
		// then 0x00), one second apart, and then reads node replies. For verWasp 12 it calls
		// resetPRO with 1000 ms between the frames instead.
		if (verWasp == 11){
			// mac_dest counts as a broadcast only when its eight entries are exactly 00 00 00 00
			// 00 00 FF FF; Arrays.equals also returns false for an array of another length.
			int[] broadcast=new int[8];
			broadcast[6]=0xff;
			broadcast[7]=0xff;

			boolean isBroadcast=false;
			if(Arrays.equals(mac_dest, broadcast)==true) isBroadcast=true;

			int offset=0;
			int offsetGw=0;
			int offsetData=0;
			int resultado =0;

			for(int x=0; x <2;x+=1){
				mensaje[0]= 0x7E; //bit inicial

				// Both branches set the same bytes. This frame has a fixed layout without the
				// payload shift, so the mode does not change what is sent.
				if(xbee_mode_send==_802_15_4){
					mensaje[1]=0x00;  //long msg
					mensaje[2]=0x10;
					mensaje[3]=0x17;
					offset=3;
					offsetGw=4;
					offsetData=1;
			
				}else{
					mensaje[1]=0x00;  //long msg
					mensaje[2]=0x10;
					mensaje[3]=0x17;
				}

				mensaje[4]=0x52;

				mensaje[5]=mac_dest[0]; //Mac Destino
				mensaje[6]=mac_dest[1];
				mensaje[7]=mac_dest[2];
				mensaje[8]=mac_dest[3];
				mensaje[9]=mac_dest[4];
				mensaje[10]=mac_dest[5];
				mensaje[11]=mac_dest[6];
				mensaje[12]=mac_dest[7];

				mensaje[13]=0xFF; //to send

				mensaje[14]=0xFE;
				mensaje[15]=0x02;

				mensaje[16]=0x44;
				mensaje[17]=0x34;

				if (x==0)mensaje[18]=0x04;
				if (x==1)mensaje[18]=0x00;

				// Length 0x10 = 16 covers indices 3 to 18, so the checksum is at 19 and 20 bytes
				// are written.
				mensaje[19] = checksum(19);	             

				for(int h=0; h<20;h++){
					write(mensaje[h]);		                
				}

				try {
					// Only a unicast waits for the 19-byte reply. The byte at index 17 of each
					// reply is added into resultado.
					if(!isBroadcast){
		                waitForData(19);
						byte [] gwReply = new byte[ 19];                
						gwReply[0]=0x7E;

						if (inStream.available() > 0) {
							inStream.read(gwReply,3,16); 			                

							if(DEBUG)System.out.println("reset gw: "+ getHexString(gwReply));
			                
							resultado=resultado+gwReply[17];
						}
						else System.out.println("Device doesn't respond");
					}
				} catch (IOException e) {
					System.err.println("Error when sending reset packet.");
				}	        
	    
				try {
					// After the first frame only a pause follows. After the second, node replies
					// are read with waitForData2, and for a broadcast the reading repeats until 10
					// seconds pass without a new reply.
					if(x==0)Thread.sleep(1000);
					else{
						Thread.sleep(1000);
						waitForData2(true,true);	        
						long last_reply=System.nanoTime();
			          
						while(isBroadcast&&System.nanoTime()-last_reply <10000000000L){	           
							if(waitForData2(true,true))
								last_reply=System.nanoTime();	           
						}

					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}    
		}
		else if (verWasp == 12){
			resetPRO(mac_dest,1000);
		}
	}
        
    
	// resetPRO
	// Resets a node
	// Takes two parameters: Node's mac address
	//						 Milliseconds between resets

	public synchronized void resetPRO (int[] mac_dest, int time){
		// Runs the same two-frame sequence as reset, with 0x36 instead of 0x34 at index 17 and a
		// caller-chosen pause between the first and second frame. For example, time 2000 puts two
		// seconds between them.
		int[] broadcast=new int[8];
		broadcast[6]=0xff;
		broadcast[7]=0xff;

		boolean isBroadcast=false;
		if(Arrays.equals(mac_dest, broadcast)==true) isBroadcast=true;

		int offset=0;
		int offsetGw=0;
		int offsetData=0;
		int resultado =0;

		for(int x=0; x <2;x+=1){
			mensaje[0]= 0x7E; //bit inicial

			if(xbee_mode_send==_802_15_4){
				mensaje[1]=0x00;  //long msg
				mensaje[2]=0x10;
				mensaje[3]=0x17;
				offset=3;
				offsetGw=4;
				offsetData=1;
			
			}else{
				mensaje[1]=0x00;  //long msg
				mensaje[2]=0x10;
				mensaje[3]=0x17;
			}

			mensaje[4]=0x52;

			mensaje[5]=mac_dest[0]; //Mac Destino
			mensaje[6]=mac_dest[1];
			mensaje[7]=mac_dest[2];
			mensaje[8]=mac_dest[3];
			mensaje[9]=mac_dest[4];
			mensaje[10]=mac_dest[5];
			mensaje[11]=mac_dest[6];
			mensaje[12]=mac_dest[7];

			mensaje[13]=0xFF; //to send

			mensaje[14]=0xFE;
			mensaje[15]=0x02;

			mensaje[16]=0x44;
			mensaje[17]=0x36;

			if (x==0)mensaje[18]=0x04;
			if (x==1)mensaje[18]=0x00;

			mensaje[19] = checksum(19);	       
          
			for(int h=0; h<20;h++){
				write(mensaje[h]);		                
			}

			try {
				if(!isBroadcast){
			        waitForData(19);
					byte [] gwReply = new byte[ 19];                
					gwReply[0]=0x7E;
					if (inStream.available() > 0) {
						inStream.read(gwReply,3,16); 			                

						if(DEBUG)System.out.println("reset gw: "+ getHexString(gwReply));
		                
						resultado=resultado+gwReply[17];
					}
					else System.out.println("Device doesn't respond");
				}
			} catch (IOException e) {
				System.err.println("Error when sending reset packet.");
			}
			
			try {
				// time must not be negative, since Thread.sleep throws IllegalArgumentException
				// for it, and that exception is not caught here.
				if(x==0)Thread.sleep(time);
				else{
					Thread.sleep(1000);
					waitForData2(true,true);
		        
					long last_reply=System.nanoTime();
		          
					while(isBroadcast&&System.nanoTime()-last_reply <10000000000L){	           
					if(waitForData2(true,true))
						last_reply=System.nanoTime();
		           
					}

				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}    
	}
    
	// readBootList
	// Read the bootlist memory where nodes save boot messages
	// Takes one parameter: Node's mac address

	public Vector<NodeInfo> readBootList(int[] mac_dest){
		// Asks the node or nodes for their boot list and turns each new reply into a NodeInfo
		// until the stream is empty. The list comes back empty when the gateway does not answer,
		// on an IOException, or when verWasp is neither 11 nor 12.
		Vector<NodeInfo> list = new Vector<NodeInfo>();
		if (verWasp == 11){
			int offset=0;
			int offsetGw=0;
			int offsetData=0;
			mensaje[0]= 0x7E; //bit inicial

			if(xbee_mode_send==_802_15_4){
				mensaje[1]=0x00;  //long msg
				mensaje[2]=0x19;
				mensaje[3]=0x00; //tx 64bit headers
				offset=3;
				offsetGw=4;
				offsetData=1;

			}else{//zigbee
				mensaje[1]=0x00;  //long msg
				mensaje[2]=0x1C;
				mensaje[3]=0x10; // tx 16bit headers
			}

			mensaje[4]=0x52;

			mensaje[5]=mac_dest[0]; //Mac Destino
			mensaje[6]=mac_dest[1];
			mensaje[7]=mac_dest[2];
			mensaje[8]=mac_dest[3];
			mensaje[9]=mac_dest[4];
			mensaje[10]=mac_dest[5];
			mensaje[11]=mac_dest[6];
			mensaje[12]=mac_dest[7];

			mensaje[13]=0xFF; //to send

			mensaje[14]=0xFE;
			mensaje[15]=0x00;

			mensaje[16-offset]=0x00; //cifrado broadcast
			mensaje[17-offset]=0xFF; //comando read bootlist
			mensaje[18-offset]=0x01; 
			mensaje[19-offset]=0x23; 

			mensaje[20-offset]=0x00;
			mensaje[21-offset]=0x56;                      
			mensaje[22-offset]=0x78; 
			for(int i=0;i<8;i++){
				mensaje[23+i-offset]= key_access.charAt(i);
			}

			// In verWasp 11 ZigBee mode, the length 0x1C = 28 covers indices 3 to 30, the checksum
			// is at 31 and 32 bytes are sent; nothing follows the key.
			mensaje[31-offset]=checksum(31-offset); // checksum	             

			for(int h=0; h<32-offset;h++){
				write(mensaje[h]);		                
			}

			try {
				// Because of this one-second sleep before waitForData, the gateway status and the
				// first node replies are already buffered when reading starts.
				Thread.sleep(1000);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}

			waitForData(11-offsetGw);

			try {


				byte [] gwReply = new byte[ 11-offsetGw];
				byte [] nodeReply=new byte[68-offsetData];
				byte [] data=new byte[32];
				byte [] date=new byte[14];

				if (inStream.available() > 0) {
					inStream.read(gwReply,3,8-offsetGw); 
					gwReply[0]=0x7E;

					// Each node reply is framed as 68-offsetData bytes. If nothing is buffered
					// after the first wait, a second wait is made before the loop gives up.
					waitForData(68-offsetData); //max header length	    
		          
					if(inStream.available() <= 0) waitForData(68-offsetData); //max header length
          
					while(inStream.available() > 0){
						NodeInfo node = new NodeInfo();
						nodeReply=new byte[68-offsetData];
						// Reading 65-offsetData bytes from index 3 fills in the rest of the reply.
						// The hex of bytes 4 to 11 (hex characters 8 to 24) is taken as the
						// sender's 64-bit address.
						inStream.read(nodeReply,3,65-offsetData);
						nodeReply[0]=0x7E;

						if(DEBUG)System.out.println("getBootList node: "+ getHexString(nodeReply));

						node.setMAC(getHexString(nodeReply).substring(8, 24));
						// The program ID comes from index 21-offsetData and the date from index
						// 53-offsetData; '*' padding in the ID becomes spaces.
						System.arraycopy(nodeReply, 21-offsetData, data, 0, 32-offsetData);
						node.setPID((new String(data, "ASCII")).replace('*', ' '));
						System.arraycopy(nodeReply, 53-offsetData, date, 0, 14-offsetData);
						node.setDate(new String(date,"ASCII"));
						// A record whose ID starts with READ BOOTLIST is skipped. Any other record
						// is added only if the same raw frame is not yet in tablamsjes, and the
						// method then waits for the next reply.
						if(node.getPID().startsWith("READ BOOTLIST")==false){
							boolean contiene=false;
							for(int i=0; i<tablamsjes.size();i++){
								if(getHexString(tablamsjes.get(i)).equals(getHexString(nodeReply)))
									contiene=true;
							}
		            
							if(contiene==false){ 
								tablamsjes.add(nodeReply); 
								list.add(node);
							}
							waitForData(68-offsetData);
	            
						}   
					}
	    
					return list;
				}
				return list;

			} catch (IOException e) {
				System.err.println("Error reading the bootlist.");
				return list;
			}
		}
//----------------------------------------------------------------------------------
		else if (verWasp == 12){
			int offset=0;
			int offsetGw=0;
			int offsetData=0;
			mensaje[0]= 0x7E; //bit inicial

			if(xbee_mode_send==_802_15_4){
				mensaje[1]=0x00;  //long msg
				mensaje[2]=0x17;
				mensaje[3]=0x00; //tx 64bit headers
				offset=3;
				offsetGw=4;
				offsetData=1;

			}else{//zigbee
				mensaje[1]=0x00;  //long msg
				mensaje[2]=0x1A;
				mensaje[3]=0x10; // tx 16bit headers
			}

			mensaje[4]=0x52;

			mensaje[5]=mac_dest[0]; //Mac Destino
			mensaje[6]=mac_dest[1];
			mensaje[7]=mac_dest[2];
			mensaje[8]=mac_dest[3];
			mensaje[9]=mac_dest[4];
			mensaje[10]=mac_dest[5];
			mensaje[11]=mac_dest[6];
			mensaje[12]=mac_dest[7];

			mensaje[13]=0xFF; //to send

			mensaje[14]=0xFE;
			mensaje[15]=0x00;

			mensaje[16-offset]=0x00; //cifrado broadcast
			mensaje[17-offset]=0x3C; //comando read bootlist <
			mensaje[18-offset]=0x3D; //=
			mensaje[19-offset]=0x3E; //>
			mensaje[20-offset]=0x7F;

			for(int i=0;i<8;i++){
				mensaje[21+i-offset]= key_access.charAt(i);
			}

			// In verWasp 12 ZigBee mode, the length 0x1A = 26 covers indices 3 to 28, the checksum
			// is at 29 and 30 bytes are sent. Replies are framed as 66-offsetData bytes, with
			// their fields two bytes earlier than in the verWasp 11 layout.
			mensaje[29-offset]=checksum(29-offset); // checksum	             

			for(int h=0; h<30-offset;h++){
				write(mensaje[h]);		                
			}

			try {
				Thread.sleep(1000);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}

			waitForData(11-offsetGw);

			try {


				byte [] gwReply = new byte[ 11-offsetGw];
				byte [] nodeReply=new byte[68-offsetData];
				byte [] data=new byte[32];
				byte [] date=new byte[14];

				if (inStream.available() > 0) {
					inStream.read(gwReply,3,8-offsetGw); 
					gwReply[0]=0x7E;

					waitForData(66-offsetData); //max header length	    
		          
					if(inStream.available() <= 0) waitForData(66-offsetData); //max header length
          
					while(inStream.available() > 0){
						NodeInfo node = new NodeInfo();
						nodeReply=new byte[66-offsetData];
						inStream.read(nodeReply,3,63-offsetData);
						nodeReply[0]=0x7E;

						if(DEBUG)System.out.println("getBootList node: "+ getHexString(nodeReply));

						node.setMAC(getHexString(nodeReply).substring(8, 24));
						System.arraycopy(nodeReply, 19-offsetData, data, 0, 30-offsetData);
						node.setPID((new String(data, "ASCII")).replace('*', ' '));
						System.arraycopy(nodeReply, 51-offsetData, date, 0, 13-offsetData);
						node.setDate(new String(date,"ASCII"));
						if(node.getPID().startsWith("READ BOOTLIST")==false){
							boolean contiene=false;
							for(int i=0; i<tablamsjes.size();i++){
								if(getHexString(tablamsjes.get(i)).equals(getHexString(nodeReply)))
									contiene=true;
							}
		            
							if(contiene==false){ 
								tablamsjes.add(nodeReply); 
								list.add(node);
							}
							waitForData(66-offsetData);
	            
						}   
					}
	    
					return list;
				}
				return list;

			} catch (IOException e) {
				System.err.println("Error reading the bootlist.");
				return list;
			}
		}else
			return list;
	}
    
	// readFirmwareID
	// Reads node PID (Program ID)
	// Takes two parameters: Node's mac address
	//						 Timeout in milliseconds

	public synchronized Vector<NodeInfo> readFirmwareID(int[] mac_dest, int msTimeout){
		// Asks for each node's program ID and returns one NodeInfo per new reply frame. A unicast
		// returns after the first reply. A broadcast keeps collecting until msTimeout milliseconds
		// have passed since collection began; for example, 5000 ms is compared as 5000000000 ns.
		int[] broadcast=new int[8];
		broadcast[6]=0xff;
		broadcast[7]=0xff;

		boolean isBroadcast=false;
		boolean received=false;

		if(Arrays.equals(mac_dest, broadcast)==true) isBroadcast=true;

		Vector<NodeInfo> list = new Vector<NodeInfo>();

		int offset=0;
		int offsetGw=0;
		int offsetData=0;
		if (verWasp == 11){
			mensaje[0]= 0x7E; //bit inicial

			if(xbee_mode_send==_802_15_4){
				mensaje[1]=0x00;  //long msg
				mensaje[2]=0x19;
				mensaje[3]=0x00; //tx 64bit headers
				offset=3;
				offsetGw=4;
				offsetData=1;

			}else{//zigbee
				mensaje[1]=0x00;  //long msg
				mensaje[2]=0x1C;
				mensaje[3]=0x10; // tx 16bit headers
			}

			mensaje[4]=0x52;

			mensaje[5]=mac_dest[0]; //Mac Destino
			mensaje[6]=mac_dest[1];
			mensaje[7]=mac_dest[2];
			mensaje[8]=mac_dest[3];
			mensaje[9]=mac_dest[4];
			mensaje[10]=mac_dest[5];
			mensaje[11]=mac_dest[6];
			mensaje[12]=mac_dest[7];

			mensaje[13]=0xFF; //to send

			mensaje[14]=0xFE;
			mensaje[15]=0x00;

			mensaje[16-offset]=0x00; //cifrado broadcast
			mensaje[17-offset]=0xFE; //comando read id x.id
			mensaje[18-offset]=0x01; 
			mensaje[19-offset]=0x23; 

			mensaje[20-offset]=0x00;
			mensaje[21-offset]=0x56;                      
			mensaje[22-offset]=0x78; 
			for(int i=0;i<8;i++){
				mensaje[23+i-offset]= key_access.charAt(i);
			}

			mensaje[31-offset]=checksum(31-offset); // checksum	             

			for(int h=0; h<32-offset;h++){
				write(mensaje[h]);		                
			}
			if(DEBUG)System.out.println("readFirm: "+getHexString(mensaje));

			// The fixed two-second wait comes before any reading. For a broadcast the status frame
			// is not read here; waitForData(int) later drops it because its length does not match.
			waitMs(2000);
			if(!isBroadcast) waitForData(11-offsetGw);

			try {
				byte [] gwReply = new byte[ 11-offsetGw];
				byte [] nodeReply = new byte[ 70-offsetData];
				byte [] data = new byte[32];
        
				// If nothing is buffered after the wait, no collection runs and an empty list is
				// returned.
				if (inStream.available() > 0) {
					if(!isBroadcast){
						inStream.read(gwReply,3,8-offsetGw); 
						gwReply[0]=0x7E;
						if(DEBUG)System.out.println("readFirm gw: "+ getHexString(gwReply));
					}
          
					long start=System.nanoTime();

					// Each round waits for one reply of 70-offsetData bytes, parses it if any
					// bytes are buffered, and sleeps 10 ms. For a unicast, received ends the loop
					// after one reply.
					while((System.nanoTime()-start)<msTimeout*1000000L && received==false){
						nodeReply = new byte[ 70-offsetData];
						waitForData(70-offsetData);
          
          
						if(inStream.available() > 0){

							NodeInfo node = new NodeInfo();
							inStream.read(nodeReply,3,67-offsetData);
              
							nodeReply[0]=0x7E;

							if(DEBUG)System.out.println("readFirm node: "+ getHexString(nodeReply));

							node.setMAC(getHexString(nodeReply).substring(8, 24));
              				if(DEBUG)System.out.println("MAC: "+node.getMAC());
              
							// 32 bytes from index 21-offsetData give the program ID and 16 bytes
							// from 53-offsetData give the node ID. The data buffer is reused, so
							// the ID string is cut to its first 16 characters.
							System.arraycopy(nodeReply, 21-offsetData, data, 0, 32);
							node.setPID(new String(data, "ASCII"));
              
               				if(DEBUG)System.out.println("msg: "+node.getPID());
               
							System.arraycopy(nodeReply, 53-offsetData, data, 0, 16);
							node.setID(new String(data, "ASCII").substring(0,16));
							if(DEBUG)System.out.println("msg: "+node.getID()); 
              
							boolean contiene=false;
							for(int i=0; i<tablamsjes.size();i++){
								if(getHexString(tablamsjes.get(i)).equals(getHexString(nodeReply)))
									contiene=true;
							}
              
							if(contiene==false){
								tablamsjes.add(nodeReply); 
								list.add(node); }
						
							if(!isBroadcast)
							{
								received=true;
							}
						}
						try {
							Thread.sleep(10);
						} catch (InterruptedException e) {}
					}

				}
				return list;

			} catch (IOException e) {
				System.err.println("Error when reading device firmware.");
				return list;
			}
		}else if (verWasp == 12){
			mensaje[0]= 0x7E; //bit inicial

			if(xbee_mode_send==_802_15_4){
				mensaje[1]=0x00;  //long msg
				mensaje[2]=0x17;
				mensaje[3]=0x00; //tx 64bit headers
				offset=3;
				offsetGw=4;
				offsetData=1;

			}else{//zigbee
				mensaje[1]=0x00;  //long msg
				mensaje[2]=0x1A;
				mensaje[3]=0x10; // tx 16bit headers
			}

			mensaje[4]=0x52;

			mensaje[5]=mac_dest[0]; //Mac Destino
			mensaje[6]=mac_dest[1];
			mensaje[7]=mac_dest[2];
			mensaje[8]=mac_dest[3];
			mensaje[9]=mac_dest[4];
			mensaje[10]=mac_dest[5];
			mensaje[11]=mac_dest[6];
			mensaje[12]=mac_dest[7];

			mensaje[13]=0xFF; //to send

			mensaje[14]=0xFE;
			mensaje[15]=0x00;

			mensaje[16-offset]=0x00; //cifrado broadcast
			mensaje[17-offset]=0x3C; //comando read id <
			mensaje[18-offset]=0x3D; //=
			mensaje[19-offset]=0x3E; //>
			mensaje[20-offset]=0x7E; //~
            
			for(int i=0;i<8;i++){
				mensaje[21+i-offset]= key_access.charAt(i);
			}

			// In verWasp 12 ZigBee mode, the length 0x1A = 26 covers indices 3 to 28, the checksum
			// is at 29 and 30 bytes are sent.
			mensaje[29-offset]=checksum(29-offset); // checksum	             

			for(int h=0; h<30-offset;h++){
				write(mensaje[h]);		                
			}
			if(DEBUG)System.out.println("readFirm: "+getHexString(mensaje));

			waitMs(2000);
			if(!isBroadcast) waitForData(11-offsetGw);

			try {
				byte [] gwReply = new byte[ 11-offsetGw];
				byte [] nodeReply = new byte[ 70-offsetData];
				byte [] data = new byte[32];
        
				if (inStream.available() > 0) {
					if(!isBroadcast){
						inStream.read(gwReply,3,8-offsetGw); 
						gwReply[0]=0x7E;
						if(DEBUG)System.out.println("readFirm gw: "+ getHexString(gwReply));
					}
          
					long start=System.nanoTime();

					while((System.nanoTime()-start)<msTimeout*1000000L && received==false){
						nodeReply = new byte[ 70-offsetData];
						// verWasp 12 replies are framed as 68-offsetData bytes and read as
						// 65-offsetData bytes into a 70-byte array, with the ID fields two bytes
						// earlier than in the verWasp 11 layout.
						waitForData(68-offsetData);
          
          
						if(inStream.available() > 0){

							NodeInfo node = new NodeInfo();
							inStream.read(nodeReply,3,65-offsetData);
              
							nodeReply[0]=0x7E;

							if(DEBUG)System.out.println("readFirm node: "+ getHexString(nodeReply));

							node.setMAC(getHexString(nodeReply).substring(8, 24));
              				if(DEBUG)System.out.println("MAC: "+node.getMAC());
              
							System.arraycopy(nodeReply, 19-offsetData, data, 0, 32);
							node.setPID(new String(data, "ASCII"));
              
               				if(DEBUG)System.out.println("msg: "+node.getPID());
               
							System.arraycopy(nodeReply, 51-offsetData, data, 0, 16);
							node.setID(new String(data, "ASCII").substring(0,16));
							if(DEBUG)System.out.println("msg: "+node.getID()); 
              
							boolean contiene=false;
							for(int i=0; i<tablamsjes.size();i++){
								if(getHexString(tablamsjes.get(i)).equals(getHexString(nodeReply)))
									contiene=true;
							}
              
							if(contiene==false){
								tablamsjes.add(nodeReply); 
								list.add(node); }
						
							if(!isBroadcast)
							{
								received=true;
							}
						}
						try {
							Thread.sleep(10);
						} catch (InterruptedException e) {}
					}

				}
				return list;

			} catch (IOException e) {
				System.err.println("Error when reading device firmware.");
				return list;
			}
		}else
			return list;
	}

	// startWaspmoteWithFirmware
	// Starts the running program at some node
	// Takes two parameters: Node's mac address
	//						 Program PID

	public void startWaspmoteWithFirmware(int[] mac_dest, String start_ID_string){
		// Tells the node or nodes to run the program named by start_ID_string and prints their
		// confirmations; nothing is returned. After the gateway status, a unicast reads one reply
		// and then waits up to 10 more rounds for a new one, while a broadcast listens until 10
		// seconds pass without a new reply.
		int[] broadcast=new int[8];
		broadcast[6]=0xff;
		broadcast[7]=0xff;

		boolean isBroadcast=false;
		if(Arrays.equals(mac_dest, broadcast)==true) isBroadcast=true;

		int offset=0;
		int offsetGw=0;
		int offsetData=0;
		if (verWasp == 11){
			mensaje[0]= 0x7E; //bit inicial

			if(xbee_mode_send==_802_15_4){
				mensaje[1]=0x00;  //long msg
				mensaje[2]=0x39;
				mensaje[3]=0x00; //tx 64bit headers
				offset=3;
				offsetGw=4;
				offsetData=1;

			}else{
				mensaje[1]=0x00;  //long msg
				mensaje[2]=0x3C;
				mensaje[3]=0x10; // tx 16bit headers
			}

			mensaje[4]=0x52;

			mensaje[5]=mac_dest[0]; //Mac Destino
			mensaje[6]=mac_dest[1];
			mensaje[7]=mac_dest[2];
			mensaje[8]=mac_dest[3];
			mensaje[9]=mac_dest[4];
			mensaje[10]=mac_dest[5];
			mensaje[11]=mac_dest[6];
			mensaje[12]=mac_dest[7];

			mensaje[13]=0xFF; //to send

			mensaje[14]=0xFE;
			mensaje[15]=0x00;

			mensaje[16-offset]=0x00; //cifrado broadcast
			mensaje[17-offset]=0xFD; //comando start PID
			mensaje[18-offset]=0x01; 
			mensaje[19-offset]=0x23; 

			mensaje[20-offset]=0x00;
			mensaje[21-offset]=0x56;                      
			mensaje[22-offset]=0x78; 
			for(int i=0;i<8;i++){
				mensaje[23+i-offset]= key_access.charAt(i);
			}
			for(int i=0;i<32;i++){
				mensaje[31+i-offset]= start_ID_string.charAt(i); 
			}

			// In verWasp 11 ZigBee mode, the length 0x3C = 60 covers indices 3 to 62, with the 32
			// ID characters at 31 to 62; the checksum is at 63 and 64 bytes are sent.
			mensaje[63-offset]=checksum(63-offset); // checksum	             

			for(int h=0; h<64-offset;h++){
				write(mensaje[h]);		                
			}

			waitForData(11-offsetGw);

			try {

				byte [] gwReply = new byte[ 11-offsetGw];

				if (inStream.available() > 0) {
					inStream.read(gwReply,3,8-offsetGw); 
					gwReply[0]=0x7E;

					if(isBroadcast)System.out.println("Waiting confirmation");
					// data first serves as the newLineFlag for waitForData2 (true, so no blank
					// line). It is then reset to false and from there tracks whether a reply came.
					boolean data = true;
					if(!isBroadcast){
						waitForData2(isBroadcast,data);
						System.out.println("Waiting confirmation");
					}
					int retries=0;
					data=false;

					if(isBroadcast){
					long last_reply=System.nanoTime();
						while(System.nanoTime()-last_reply <10000000000L){   //10s or last reply       
							if(waitForData2(isBroadcast, data))
							last_reply=System.nanoTime(); //reset last reply if data received
						}	
					}
					else{
						// At most 10 waitForData2 rounds run for a unicast, and the first new
						// reply ends them. Each of these calls passes false as newLineFlag, so a
						// blank line is printed before each reply.
						while(retries<10 && !data){ 
							if(waitForData2(isBroadcast,data))    
								data=true;
							retries++;
						}
					}
					if(!data && !isBroadcast){
						System.out.println("Timeout reached without node response");
					}
				}
				else System.out.println("Device doesn't respond");

			} catch (IOException e) {
				e.printStackTrace();
			}
		}else if (verWasp == 12){
			mensaje[0]= 0x7E; //bit inicial

			if(xbee_mode_send==_802_15_4){
				mensaje[1]=0x00;  //long msg
				mensaje[2]=0x1E;
				mensaje[3]=0x00; //tx 64bit headers
				offset=3;
				offsetGw=4;
				offsetData=1;

			}else{
				mensaje[1]=0x00;  //long msg
				mensaje[2]=0x21;
				mensaje[3]=0x10; // tx 16bit headers
			}

			mensaje[4]=0x52;

			mensaje[5]=mac_dest[0]; //Mac Destino
			mensaje[6]=mac_dest[1];
			mensaje[7]=mac_dest[2];
			mensaje[8]=mac_dest[3];
			mensaje[9]=mac_dest[4];
			mensaje[10]=mac_dest[5];
			mensaje[11]=mac_dest[6];
			mensaje[12]=mac_dest[7];

			mensaje[13]=0xFF; //to send

			mensaje[14]=0xFE;
			mensaje[15]=0x00;

			mensaje[16-offset]=0x00; //cifrado broadcast
			mensaje[17-offset]=0x3C; //comando start <
			mensaje[18-offset]=0x3D; //=
			mensaje[19-offset]=0x3E; //>
			mensaje[20-offset]=0x7D; //}
           
			for(int i=0;i<8;i++){
				mensaje[21+i-offset]= key_access.charAt(i);
			}
			for(int i=0;i<7;i++){
				mensaje[29+i-offset]= start_ID_string.charAt(i); 
			}

			// In verWasp 12 ZigBee mode, the length 0x21 = 33 covers indices 3 to 35, with 7 ID
			// characters at 29 to 35; the checksum is at 36.
			mensaje[36-offset]=checksum(36-offset); // checksum	             

			for(int h=0; h<37-offset;h++){
				write(mensaje[h]);
			}

			waitForData(11-offsetGw);

			try {

				byte [] gwReply = new byte[ 11-offsetGw];

				if (inStream.available() > 0) {
					inStream.read(gwReply,3,8-offsetGw); 
					gwReply[0]=0x7E;

					if(isBroadcast)System.out.println("Waiting confirmation");
					boolean data = true;
					if(!isBroadcast){
						waitForData2(isBroadcast,data);
						System.out.println("Waiting confirmation");
					}
					int retries=0;
					data=false;

					if(isBroadcast){
					long last_reply=System.nanoTime();
						while(System.nanoTime()-last_reply <10000000000L){   //10s or last reply       
							if(waitForData2(isBroadcast, data))
							last_reply=System.nanoTime(); //reset last reply if data received
						}				
					}
					else{
						while(retries<10 && !data){ 
							if(waitForData2(isBroadcast,data))    
								data=true;
							retries++;
						}
					}
					if(!data && !isBroadcast){
						System.out.println("Timeout reached without node response");
					}
				}
				else System.out.println("Device doesn't respond");

			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	// sendPacket
	// Sends a data packet
	// Takes three parameters: Node's mac address
	//						 Data string
	//						 Packet counter


	public synchronized boolean sendPacket(int[] mac_dest, String data, int cont_packet){

		// Sends one firmware chunk with its counter and returns false only after RETRIES delivery
		// errors or missing gateway replies. Each char goes out as one byte, so a 76-character
		// chunk is 76 bytes. The chunk length adds straight into the one-byte length field and
		// must keep the frame within mensaje.
		int long_packet = data.length();
		int offset=0;
		int offsetGw=0;
		int offsetData=0;

		int retries=0;
		boolean ok =true;
		if (verWasp == 11){
			mensaje[0]= 0x7E; //bit inicial

			if(xbee_mode_send==_802_15_4){
				mensaje[1]=0x00;  //long msg
				// The length grows one for one with the chunk. Example, ZigBee with a 64-character
				// chunk: 0x16+64 = 86 covers indices 3 to 88, the checksum is at 25+64 = 89, and
				// 90 bytes are written.
				mensaje[2]=0x13+long_packet;
				mensaje[3]=0x00; //tx 64bit headers
				offset=3;
				offsetGw=4;
				offsetData=1;

			}else//zigbee
			{  
				mensaje[1]=0x00;  //long msg
				mensaje[2]=0x16+long_packet;
				mensaje[3]=0x10; // tx 16bit headers
			}

			mensaje[4]=0x52;

			mensaje[5]=mac_dest[0]; //Mac Destino
			mensaje[6]=mac_dest[1];
			mensaje[7]=mac_dest[2];
			mensaje[8]=mac_dest[3];
			mensaje[9]=mac_dest[4];
			mensaje[10]=mac_dest[5];
			mensaje[11]=mac_dest[6];
			mensaje[12]=mac_dest[7];

			mensaje[13]=0xFF; //to send

			mensaje[14]=0xFE;
			mensaje[15]=0x00;

			mensaje[16-offset]=0x00; //cifrado broadcast
			mensaje[17-offset]=0xFB; //comando PACKET
			mensaje[18-offset]=0x01; 
			mensaje[19-offset]=0x23; 

			mensaje[20-offset]=0x00;
			mensaje[21-offset]=0x56;                      
			mensaje[22-offset]=0x78; 

			// 0x24 at index 23 and the packet counter at 24 come before the chunk, which starts at
			// 25. The counter goes out as one byte, and sendFirmware passes i%256, so packet 256
			// carries 0 again.
			mensaje[23-offset]=0x24;

			mensaje[24-offset]=cont_packet;
			for(int m=0;m<long_packet;m++){

				mensaje[25+m-offset]= data.charAt(m);
			}

			mensaje[25+long_packet-offset]=checksum(25+long_packet-offset); // checksum

			retries=0;
			ok =false;

			do{
     
				for(int h=0; h<26+long_packet-offset;h++){
					write(mensaje[h]);
				}

				waitForData(11-offsetGw);

				try {
					byte [] gwReply = new byte[ 11-offsetGw];

					if (inStream.available() > 0) {
						inStream.read(gwReply,3,8-offsetGw);               
						if(DEBUG)System.out.print("gw packet>>: "+ getHexString(gwReply) + "\n");

						gwReply[0]=0x7E;
						// After a nonzero status the method waits 500 ms before the next attempt;
						// after a missing reply it retries at once.
						if(gwReply[8-offset]!=0x00){
							ok=false; 
							System.out.println("Delivery error: "+Integer.toString((  gwReply[8-offset]  & 0xff )  + 0x100, 16).substring( 1 ));
							try {
								Thread.sleep(500);
							} catch (InterruptedException e) {
								e.printStackTrace();
							} //wait sending retry           
						}else ok = true;
					}
					else System.out.println("Device doesn't respond");

				} catch (IOException e) {
					e.printStackTrace();
				}
				retries+=1;
			}
			while(ok==false&& retries<RETRIES);
		}else if (verWasp == 12){
			mensaje[0]= 0x7E; //bit inicial

			if(xbee_mode_send==_802_15_4){
				mensaje[1]=0x00;  //long msg
				// verWasp 12 has neither the 0x24 marker nor the fixed bytes before it: the
				// counter sits at 21 and the chunk starts at 22. So a 64-character ZigBee chunk
				// gives a length of 0x13+64 = 83 and a checksum at 86.
				mensaje[2]=0x10+long_packet;
				mensaje[3]=0x00; //tx 64bit headers
				offset=3;
				offsetGw=4;
				offsetData=1;

			}else//zigbee
			{  
				mensaje[1]=0x00;  //long msg
				mensaje[2]=0x13+long_packet;
				mensaje[3]=0x10; // tx 16bit headers
			}

			mensaje[4]=0x52;

			mensaje[5]=mac_dest[0]; //Mac Destino
			mensaje[6]=mac_dest[1];
			mensaje[7]=mac_dest[2];
			mensaje[8]=mac_dest[3];
			mensaje[9]=mac_dest[4];
			mensaje[10]=mac_dest[5];
			mensaje[11]=mac_dest[6];
			mensaje[12]=mac_dest[7];

			mensaje[13]=0xFF; //to send

			mensaje[14]=0xFE;
			mensaje[15]=0x00;

			mensaje[16-offset]=0x00; //cifrado broadcast
			mensaje[17-offset]=0x3C; //comando <
			mensaje[18-offset]=0x3D; //=
			mensaje[19-offset]=0x3E; //>
			mensaje[20-offset]=0x7B; //{

			mensaje[21-offset]=cont_packet;
			for(int m=0;m<long_packet;m++){
				mensaje[22+m-offset]= data.charAt(m);
			}

			mensaje[22+long_packet-offset]=checksum(22+long_packet-offset); // checksum

			retries=0;
			ok =false;

			do{
				for(int h=0; h<23+long_packet-offset;h++){
					write(mensaje[h]);
				}

				waitForData(11-offsetGw);

				try {
					byte [] gwReply = new byte[ 11-offsetGw];

					if (inStream.available() > 0) {
						inStream.read(gwReply,3,8-offsetGw);               
						if(DEBUG)System.out.print("gw packet>>: "+ getHexString(gwReply) + "\n");

						gwReply[0]=0x7E;
						if(gwReply[8-offset]!=0x00){
							ok=false; 
							System.out.println("Delivery error: "+Integer.toString((  gwReply[8-offset]  & 0xff )  + 0x100, 16).substring( 1 ));
							try {
								Thread.sleep(500);
							} catch (InterruptedException e) {
								e.printStackTrace();
							} //wait sending retry           
						}else ok = true;
					}
					else System.out.println("Device doesn't respond");

				} catch (IOException e) {
					e.printStackTrace();
				}
				retries+=1;
			}
			while(ok==false&& retries<RETRIES);
		}
		// ok holds the result of the last attempt, so false means every one of the RETRIES
		// attempts failed.
		if(!ok){
			System.err.println("Error sending packet");
			return false;   
		}
		else return true;
	}
        
    
	// configureChannel
	// Configures the xbee module channel
	// Takes one parameter: Channel
        
	public void configureChannel(int channel){
		// Writes a 9-byte frame carrying the channel to the attached module. The 9-byte reply is
		// read only for the debug print, and its content affects nothing.
		mensaje[0]= 0x7E; 
		mensaje[1]=0x00;  
		mensaje[2]=0x05; 
		mensaje[3]=0x08; 
		mensaje[4]=0x52;

		mensaje[5]=0x43;
		mensaje[6]=0x48;

		// Only the lowest byte of channel is sent. putInt stores the int big-endian, so array()[3]
		// of 0x0000000C is 0x0C, and 0x10C also gives 0x0C.
		mensaje[7]=ByteBuffer.allocate(4).putInt(channel).array()[3];

		// Length 5 covers indices 3 to 7, so the checksum is at 8.
		mensaje[8]= checksum(8); // checksum
        
		if(DEBUG)System.out.println("ch msg: "+getHexString(mensaje));
        
		for(int h=0; h<9;h++){
			write(mensaje[h]);		                
		}
      
		if(DEBUG)System.out.println("CH changed: " + String.format("%02x", channel));
      
		waitForData(9);

		try {
			byte [] gwReply = new byte[ 9];       
			gwReply[0]=0x7E;
			if (inStream.available() > 0) {
				inStream.read(gwReply,3,6); 
        
				if(DEBUG)System.out.println("Channel gw: "+ getHexString(gwReply));         
			}
        
		} catch (IOException e) {
			e.printStackTrace();
		}    
	}    
    
	// configureMY
	// Configures the xbee module address
	// Takes no parameters

	public void configureMY(){
		// Uses the same framing with the two-byte value 0xFF 0xFF: length 6 covers indices 3 to 8,
		// the checksum is at 9 and 10 bytes are sent. xbee_setup calls this only in 802.15.4 mode.
		mensaje[0]= 0x7E; 
		mensaje[1]=0x00;  
		mensaje[2]=0x06; 
		mensaje[3]=0x08; 
		mensaje[4]=0x52;

		mensaje[5]=0x4D;
		mensaje[6]=0x59;

		mensaje[7]=0xFF;
		mensaje[8]=0xFF;

		mensaje[9]= checksum(9); // checksum
        
		for(int h=0; h<10;h++){
			write(mensaje[h]);		                
		}
        
		waitForData(9);

		try {
			byte [] gwReply = new byte[ 9];       
			gwReply[0]=0x7E;
			// This read only takes the reply out of the stream; its content is not checked.
			if (inStream.available() > 0) {
				inStream.read(gwReply,3,6); 
			}
        
		} catch (IOException e) {
			e.printStackTrace();
		}
        
	}
        
    
	// configurePanID
	// Configures the xbee module network ID
	// Takes two parameters: Network ID (8B: hex format)
	//						 XBee model

	void configurePanID(long panid, int xbee_model){
		// For _ZB all 8 bytes of panid go out big-endian at indices 7 to 14. For any other model
		// only the low two bytes go out; for example, 0x1234 gives 0x12 then 0x34.
		mensaje[0]= 0x7E; 
		mensaje[1]=0x00;  
		mensaje[2]=0x06; 
		mensaje[3]=0x08; 
		mensaje[4]=0x52;

		mensaje[5]=0x49;
		mensaje[6]=0x44;  
        
		if(xbee_model==_ZB)
		{
			mensaje[7]=ByteBuffer.allocate(8).putLong(panid).array()[0];
			mensaje[8]=ByteBuffer.allocate(8).putLong(panid).array()[1];
			mensaje[9]=ByteBuffer.allocate(8).putLong(panid).array()[2];
			mensaje[10]=ByteBuffer.allocate(8).putLong(panid).array()[3];
			mensaje[11]=ByteBuffer.allocate(8).putLong(panid).array()[4];
			mensaje[12]=ByteBuffer.allocate(8).putLong(panid).array()[5];
			mensaje[13]=ByteBuffer.allocate(8).putLong(panid).array()[6];
			mensaje[14]=ByteBuffer.allocate(8).putLong(panid).array()[7];
			mensaje[15]= checksum(15); // checksum
			// The length byte is raised from 6 to 12 (indices 3 to 14) after the checksum is
			// computed. This order still gives the right checksum, because checksum starts at
			// index 3 and never reads index 2.
			mensaje[2]=mensaje[2]+6;

			for(int h=0; h<16;h++){
				write(mensaje[h]);		                
			}
		}
		else
		{
			mensaje[7]=ByteBuffer.allocate(8).putLong(panid).array()[6];
			mensaje[8]=ByteBuffer.allocate(8).putLong(panid).array()[7];
			mensaje[9]= checksum(9); // checksum
            
			for(int h=0; h<10;h++){
				write(mensaje[h]);		                
			} 
		}

		if(DEBUG)System.out.println("panID changed: " + String.format("%02x", panid));
      
		if(DEBUG)System.out.println("msg panid: "+getHexString(mensaje));

		// Both branches wait for a 9-byte reply and print it only when DEBUG is on.
		waitForData(9);
        
		try {
			byte [] gwReply = new byte[ 9];       
			if (inStream.available() > 0) {
				inStream.read(gwReply,3,6);         
				gwReply[0]=0x7E;
        
				if(DEBUG)System.out.println("PanID gw: "+ getHexString(gwReply)); 
			}
        
		} catch (IOException e) {
			e.printStackTrace();
		}
        
	}
    
	// configureAESkey
	// Configures the xbee module encryption key
	// Takes one parameter: Encryption key (16B: Ascii Hex format) 
        
	void configureAESkey(String key){
		// Sends two frames. The first is the one-byte setting frame that xbee_setup sends with
		// 0x00 when encryption is off, here with 0x01; the second carries the key itself. Each
		// reply is read and only printed in DEBUG mode.
		mensaje[0]= 0x7E; 
		mensaje[1]=0x00;  
		mensaje[2]=0x05; 
		mensaje[3]=0x08; 
		mensaje[4]=0x52;

		mensaje[5]=0x45;
		mensaje[6]=0x45;

		mensaje[7]=0x01;

		mensaje[8]=checksum(8); // checksum

		for(int h=0; h<9;h++){
			write(mensaje[h]);		                
		}
 
		waitForData(9);

		try {
			byte [] gwReply = new byte[ 9];       
			gwReply[0]=0x7E;
			if (inStream.available() > 0) {
				inStream.read(gwReply,3,6); 
			}
        
		} catch (IOException e) {
			e.printStackTrace();
		}
        
		mensaje[0]= 0x7E; 
		mensaje[1]=0x00;  
		// The 16 key characters at indices 7 to 22 give length 0x14 = 20, the checksum at 23 and
		// 24 bytes sent. A key shorter than 16 characters throws StringIndexOutOfBoundsException
		// before any byte of this second frame is written.
		mensaje[2]=0x14; 
		mensaje[3]=0x08; 
		mensaje[4]=0x52;

		mensaje[5]=0x4B;
		mensaje[6]=0x59;
         
		for(int k=0;k<16;k++){
			mensaje[7+k]= key.charAt(k);
		}
 

		mensaje[23]=checksum(23); // checksum

		for(int h=0; h<24;h++){
			write(mensaje[h]);		                
		} 

		if(DEBUG)System.out.println("AES key changed");
      
		if(DEBUG)System.out.println("message: "+getHexString(mensaje));

		waitForData(9);
        
		try {
			byte [] gwReply = new byte[ 9];       
			if (inStream.available() > 0) {
				inStream.read(gwReply,3,6);         
				gwReply[0]=0x7E;
        
				if(DEBUG)System.out.println("encKey gw: "+ getHexString(gwReply)); 
			}
        
		} catch (IOException e) {
			e.printStackTrace();
		}

               
	}
    
    
	// sendNumberLines
	// Sends the number of packets that containt the .hex file
	// Takes three parameters: Node's mac address
	//						 Number of packets
	//						 If it is a broadcast message or not

	public synchronized void sendNumberLines(int[] mac_dest, int numLines, boolean isBroadcast) {
		// numLines travels as its decimal ASCII digits; for example, 345 becomes '3', '4', '5'
		// with longMessage 3.
		String num=Integer.toString(numLines);
		int longMessage=num.length();
		int offset=0;
		int offsetGw=0;
		int offsetData=0;
		if (verWasp == 11){
			mensaje[0]= 0x7E; //bit inicial

			if(xbee_mode_send==_802_15_4){
				mensaje[1]=0x00;  //long msg
				mensaje[2]=0x14+longMessage;
				mensaje[3]=0x00; //tx 64bit headers
				offset=3;
				offsetGw=4;
				offsetData=1;

			}else//zigbee
			{  
				mensaje[1]=0x00;  //long msg
				// In verWasp 11 ZigBee mode with 345, the length 0x17+3 = 26 covers indices 3 to
				// 28, the checksum is at 26+3 = 29 and 30 bytes are sent.
				mensaje[2]=0x17+longMessage;
				mensaje[3]=0x10; // tx 16bit headers
			}

			mensaje[4]=0x52;

			mensaje[5]=mac_dest[0]; //Mac Destino
			mensaje[6]=mac_dest[1];
			mensaje[7]=mac_dest[2];
			mensaje[8]=mac_dest[3];
			mensaje[9]=mac_dest[4];
			mensaje[10]=mac_dest[5];
			mensaje[11]=mac_dest[6];
			mensaje[12]=mac_dest[7];

			mensaje[13]=0xFF; //to send

			mensaje[14]=0xFE;
			mensaje[15]=0x00;

			mensaje[16-offset]=0x00; //cifrado broadcast
			mensaje[17-offset]=0xFC; //comando send number lines
			mensaje[18-offset]=0x01; 
			mensaje[19-offset]=0x23; 

			mensaje[20-offset]=0x00;
			mensaje[21-offset]=0x56;                      
			mensaje[22-offset]=0x78; 

			// Three '#' bytes at indices 23 to 25 come before the digits, which start at 26.
			mensaje[23-offset]=0x23;   // #
          
			mensaje[24-offset]=0x23; 
			mensaje[25-offset]=0x23; 

			// The switch copies one to four digits into consecutive slots, which covers counts of
			// up to four digits.
			switch(longMessage){
				case 1: 
					mensaje[26-offset]=num.charAt(0);
					break;
				case 2:  
					mensaje[26-offset]=num.charAt(0);
					mensaje[27-offset]=num.charAt(1);
					break;
				case 3:  
					mensaje[26-offset]=num.charAt(0);
					mensaje[27-offset]=num.charAt(1);
					mensaje[28-offset]=num.charAt(2);
					break;
				case 4:  
					mensaje[26-offset]=num.charAt(0);
					mensaje[27-offset]=num.charAt(1);
					mensaje[28-offset]=num.charAt(2);
					mensaje[29-offset]=num.charAt(3);
					break;
			}

			mensaje[26+longMessage-offset]=checksum(26+longMessage-offset); // checksum

			boolean ok;
			int retries=0;
			ok=true;

			do{ 
				if(DEBUG)System.out.print("enviando número de paquetes: \n");

				for(int h=0; h<27+longMessage-offset;h++){
					write(mensaje[h]);			
				}
				waitForData(11-offsetGw);
				try {
					byte [] gwReply = new byte[ 11-offsetGw];        
					if (inStream.available() > 0) {
						inStream.read(gwReply,3,8-offsetGw);                

						if(DEBUG)System.out.print("gw number>>: "+ getHexString(gwReply) + "\n");            

						gwReply[0]=0x7E;

						if(gwReply[8-offset]!=0x00){
							ok=false; 
							System.out.println("Delivery error: "+Integer.toString((  gwReply[8-offset]  & 0xff )  + 0x100, 16).substring( 1 ));
						}else ok=true;
 
						// After a status reply the method waits 400 ms and reads one node reply.
						// For a broadcast it then polls every 100 ms until two polls in a row
						// bring nothing new, because each new reply sets time back to 2.
						waitMs(400);

						int time=2;

						do{
							if(waitForData(isBroadcast)) time=2;
	           
							if(isBroadcast){
								waitMs(100);
								time--;	
							}
						}
						while(isBroadcast&&time>0);

					}
					else System.out.println("Device doesn't respond");
				} catch (IOException e) {
					e.printStackTrace();
				}
				retries+=1;
			}
			while(ok==false&& retries<RETRIES);
		}else if (verWasp == 12){
			mensaje[0]= 0x7E; //bit inicial

			if(xbee_mode_send==_802_15_4){
				mensaje[1]=0x00;  //long msg
				// verWasp 12 has no '#' bytes and the digits start at 21. So 345 in ZigBee mode
				// gives a length of 0x12+3 = 21 and a checksum at 24.
				mensaje[2]=0x0F+longMessage;
				mensaje[3]=0x00; //tx 64bit headers
				offset=3;
				offsetGw=4;
				offsetData=1;

			}else//zigbee
			{  
				mensaje[1]=0x00;  //long msg
				mensaje[2]=0x12+longMessage;
				mensaje[3]=0x10; // tx 16bit headers
			}

			mensaje[4]=0x52;

			mensaje[5]=mac_dest[0]; //Mac Destino
			mensaje[6]=mac_dest[1];
			mensaje[7]=mac_dest[2];
			mensaje[8]=mac_dest[3];
			mensaje[9]=mac_dest[4];
			mensaje[10]=mac_dest[5];
			mensaje[11]=mac_dest[6];
			mensaje[12]=mac_dest[7];

			mensaje[13]=0xFF; //to send

			mensaje[14]=0xFE;
			mensaje[15]=0x00;

			mensaje[16-offset]=0x00; //cifrado broadcast
			mensaje[17-offset]=0x3C; //comando <
			mensaje[18-offset]=0x3D; //=
			mensaje[19-offset]=0x3E; //>
			mensaje[20-offset]=0x7C; //|

			switch(longMessage){
				case 1: 
					mensaje[21-offset]=num.charAt(0);
					break;
				case 2:  
					mensaje[21-offset]=num.charAt(0);
					mensaje[22-offset]=num.charAt(1);
					break;
				case 3:  
					mensaje[21-offset]=num.charAt(0);
					mensaje[22-offset]=num.charAt(1);
					mensaje[23-offset]=num.charAt(2);
					break;
				case 4:  
					mensaje[21-offset]=num.charAt(0);
					mensaje[22-offset]=num.charAt(1);
					mensaje[23-offset]=num.charAt(2);
					mensaje[24-offset]=num.charAt(3);
					break;
			}

			mensaje[21+longMessage-offset]=checksum(21+longMessage-offset); // checksum

			boolean ok;
			int retries=0;
			ok=true;

			do{ 
				if(DEBUG)System.out.print("enviando número de paquetes: \n");

				for(int h=0; h<22+longMessage-offset;h++){
					write(mensaje[h]);			
				}
				waitForData(11-offsetGw);
				try {
					byte [] gwReply = new byte[ 11-offsetGw];        
					if (inStream.available() > 0) {
						inStream.read(gwReply,3,8-offsetGw);                

						if(DEBUG)System.out.print("gw number>>: "+ getHexString(gwReply) + "\n");            

						gwReply[0]=0x7E;

						if(gwReply[8-offset]!=0x00){
							ok=false; 
							System.out.println("Delivery error: "+Integer.toString((  gwReply[8-offset]  & 0xff )  + 0x100, 16).substring( 1 ));
						}else ok=true;
 
						waitMs(400);

						int time=2;

						do{
							if(waitForData(isBroadcast)) time=2;
	           
							if(isBroadcast){
								waitMs(100);
								time--;	
							}
						}
						while(isBroadcast&&time>0);

					}
					else System.out.println("Device doesn't respond");
				} catch (IOException e) {
					e.printStackTrace();
				}
				retries+=1;
			}
			while(ok==false&& retries<RETRIES);
		}
	}

	/**
	 * Opens the port unless onlySettings is true, stores the key, mode and channel, then
	 * configures the attached module in a fixed order: the MY address (802.15.4 only), the PAN ID,
	 * the channel (for models other than _868, _900 and _ZB), then encryption on or off. With
	 * onlySettings true no frame is sent and only the fields change, enc and encryptionKey
	 * included. Returns 0, or -1 when the port could not be opened.
	 */
	public  int xbee_setup(String key, long panId, int xbee_model, int channel, boolean encryption, String encKey, String port, boolean onlySettings){
        PrintStream stdout = System.out;
        try {
 
        		// System.out is swapped for a stream that drops every byte while the port opens,
        		// then restored (in the catch too when the open fails), so nothing printed during the
        		// open reaches the console.
        		System.setOut(new PrintStream(new OutputStream() {
        		    @Override
        		    public void write(int b) {
        		    }
        		}));
            if(!onlySettings){
            	openPortName(port);
            }
            System.setOut(stdout);
            // These fields are assigned only after the port has opened, so a failed open leaves
            // the previous key, mode and channel in place.
            key_access=key;
            xbee_mode_send = xbee_model;
            this.channel= channel;

            if(xbee_mode_send==_802_15_4&&!onlySettings)
			{
            	configureMY();
            	
            	waitMs(100);
			}

            if(!onlySettings){
            	configurePanID(panId,xbee_model);
            	waitMs(100);
            }

			if(xbee_model!=_868&&xbee_model!=_900&&xbee_model!=_ZB&&!onlySettings)
            {
            	configureChannel(channel);
             
            	waitMs(100);
            }   

            encryptionKey=encKey;
            
			if(encryption){
				if(!onlySettings){
            		configureAESkey(encKey);
             
            		waitMs(100);
				}
                // enc takes effect in calculatePayload even when onlySettings is true and no frame
                // was sent.
                enc=true;
			}
            else//disable encryption
            {
            	if(!onlySettings){
            		// Turning encryption off sends the same one-byte setting frame that
            		// configureAESkey starts with, but with the value 0x00, and reads the 9-byte
            		// reply without checking it.
            		mensaje[0]= 0x7E; 
            		mensaje[1]=0x00;  
            		mensaje[2]=0x05; 
            		mensaje[3]=0x08; 
            		mensaje[4]=0x52;

            		mensaje[5]=0x45;
            		mensaje[6]=0x45;

            		mensaje[7]=0x00;

            		mensaje[8]=checksum(8); // checksum

            		for(int h=0; h<9;h++){
            			write(mensaje[h]);		                
            		}
 
            		waitForData(9);
            
            		try {
            			byte [] gwReply = new byte[ 9];       
            			gwReply[0]=0x7E;
            			if (inStream.available() > 0) inStream.read(gwReply,3,6);   
            		} catch (IOException e) {
            			e.printStackTrace();
            		}
            	}
            }   
            return 0;
        } catch (IOException e) {
            System.setOut(stdout);
            System.err.println("Error opening port: " + port);
            e.printStackTrace();
        }
		return -1;
    }
    
    
    /**
     * Each byte becomes exactly two lowercase hex digits: adding 0x100 forces three digits and
     * substring(1) drops the leading 1, so 0x0A gives 10a and then 0a. Duplicate checks compare
     * these strings, and node MACs are cut from them at hex positions 8 to 24.
     */
    String getHexString(byte[] b){
        String result = "";    
        for (int i=0; i < b.length; i++){    
        	result += Integer.toString( ( b[i] & 0xff ) + 0x100, 16).substring( 1 );    
        }    
        return result;    
    }

    /**
     * Works like the byte version but takes int arrays such as mac_dest. Only the low 8 bits of
     * each entry count, so 0x1FF prints as ff.
     */
    String getHexString(int[] b){
        String result = "";    
        for (int i=0; i < b.length; i++){ 
        	result += Integer.toString( ( b[i] & 0xff ) + 0x100, 16).substring( 1 );      
        }  
        return result;    
    }
    
	// loadHexFile
	// Loads the File in memory
	// Takes two parameters: File path
	//						 If the data is a bin file or not

	  public boolean loadHexFile(String fileName, boolean isBinary){

		  // Parses an Intel HEX file line by line and keeps only the data field of each type 00
		  // record, as hex text. In binary mode that text then becomes one char per byte. data is
		  // replaced even when reading fails, with whatever was collected, and the method returns
		  // false on any I/O error.
		  File file = new File(fileName); 
		  StringBuffer contents = new StringBuffer();
		  BufferedReader reader = null;
		  boolean error = false;

		  try {
           reader = new BufferedReader(new FileReader(file)  );
        
           String text = null;
           while ((text = reader.readLine()) != null) { 
       		  // Characters 7 and 8 hold the record type, so type 01 (end of file) is skipped.
       		  // Other types that are not 00 fall through without adding anything.
       		  if(!(text.subSequence(7, 9).equals("01"))){ //Skips the EOF record
        	   // Characters 1 and 2 give the byte count in hex. The data field starts at character
        	   // 9 and is twice that many characters long; for example, a count of 10 (16 bytes)
        	   // takes characters 9 to 40.
        	   int longitud=Integer.decode("0x"+text.substring( 1, 3)); //Data length   
        	  
        	   if(text.substring( 7, 9).equalsIgnoreCase("00")){
        		   contents.append(text.substring(9, 9+longitud*2));
        	   }        	
        	   
        	   }
				} 

           if(isBinary){ 
               StringBuffer contentsBin = new StringBuffer();
               // Each pair of hex digits becomes one char whose code is the byte value; for
               // example, 4A gives char 0x4A. The result is half as long, and sendFirmware
               // measures its chunks in these chars.
               for(int x=0;x<contents.length()/2;x++){
                        int tmpConvert = Integer.decode( "0x"+contents.substring(2*x, 2*x + 2) );
                        contentsBin.append((char)tmpConvert);    
               }
               contents = contentsBin;
           }
			}
			catch (FileNotFoundException e) {
				System.err.println("The file doesn't exist");
				error = true;
			}
			catch (IOException e) {
				System.err.println("Error when loading hex file");
				error = true;
			}
		  	finally {
          
          // Close the reader whether or not an exception was thrown
				try {
					if (reader != null) {
						reader.close();
					}
				}
				catch (IOException e) {
					System.err.println("Error when loading hex file");
					error = true;
				}

			}
		  data = contents;
		  
		  return !error;
	  }
    
	// sendFirmware
	// Sends all the program packets seccuentialy
	// Takes three parameters: Node's mac address
	//						 If it is a broadcast message or not
	//						 Number of times to resend each packet 

	public int sendFirmware(int[] mac_dest, boolean isBroadcast, int numDeliveries){
		// Payload and packet count are recomputed on every call from the current mode, enc and
		// data, so changes made through xbee_setup take effect.
		calculatePayload();
		calculatePackets();
		// This local lastPrinted hides the field of the same name, which waitForData(int) keeps
		// using for its spinner.
		int lastPrinted=-1;
		boolean ok = true;
		long start=System.nanoTime();

		// Chunk i runs from character i*max_payload to the next multiple, and the last chunk runs
		// to the end of data. Example: 1000 characters at max_payload 64 give 16 packets, the last
		// one characters 960 to 999. Each chunk is sent numDeliveries times, and the first failed
		// sendPacket stops the whole transfer.
		for(int i=0;i<packets_to_send && ok;i++){

			if((i*(max_payload) + (max_payload))<data.length()){

				for(int x=0; x<numDeliveries && ok; x++)
					ok=sendPacket(mac_dest, data.substring(i*(max_payload),i*(max_payload) + (max_payload)),i%256);

				// The percentage is taken before the chunk counts as done (chunk 8 of 16 prints
				// 50%) and is printed only when it changes; 100% is printed only after success.
				int percentage=(int)(((double)i/packets_to_send)*100);

				if(lastPrinted!=percentage){
					lastPrinted=percentage;
					System.out.print("\r[Sending] - " + percentage + "% " + ((System.nanoTime()-start)/1000000000L) + " seconds    ");
				}   
			}else{
				for(int x=0; x<numDeliveries && ok; x++)
					ok=sendPacket(mac_dest, data.substring(i*(max_payload),data.length()), i%256);
			}
		} 
		if(ok){System.out.print("\r[Sending] - 100% " + ((System.nanoTime()-start)/1000000000L) + " seconds elapsed   ");
		System.out.println("\nFinished. Number of packets sent: " + packets_to_send); 
		} else
			System.err.println("Error sending firmware"); 
		// The planned packet count is returned whether or not every packet was delivered.
		return packets_to_send;
	}


// calculatePackets
// Calculates the number of necessary packets to send the binary program

	void calculatePackets(){
		// Ceiling division: 1000 characters at 64 each give 15 full packets, and the 40 left over
		// add a 16th. Empty data gives 0.
		packets_to_send = data.length()/max_payload;

		if(data.length() - packets_to_send*max_payload!=0) packets_to_send++;
	}
	
	
// calculatePayload
// Calculates the payload depending on the XBee mode

// XBee modes:
//	_802_15_4 = 0
//	_ZB = 2
//	_DM = 4


	void calculatePayload(){
		// Codes 1, 3, 5, 7 and 9 to 19 have no named constant but still get sizes here.
		switch(xbee_mode_send){
			case _802_15_4: //API mode 802.15.4
				max_payload=100;
				if(enc)max_payload=94;
			break;
	
			case 1:
				max_payload=94;
			break;
	
			case _ZB://API mode ZB
				max_payload=84;
			break;
	
			case 3:
				max_payload=66;
			break;
	
			case _DM://API mode digimesh
				max_payload=72;
			break;
	
			case 5:
				max_payload=72;
			break;
	
			case _868:
				max_payload=100;
			break;
	
			case 7:
				max_payload=100;
			break;
	
			case _900:
				max_payload=100;
			break;
	
			case 9:
				max_payload=80;
			break;
	
			case 10:
				max_payload=100;
			break;
	
			case 11:
				max_payload=94;
			break;
	
			case 12:
				max_payload=92;
			break;
	
			case 13:
				max_payload=74;
			break;
	
			case 14:
				max_payload=72;
			break;
	
			case 15:
				max_payload=72;
			break;
	
			case 16:
				max_payload=100;
			break;
	
			case 17:
				max_payload=100;
			break;
	
			case 18:
				max_payload=100;
			break;
	
			case 19:
				max_payload=80;
			break;
		}
		// Every size loses 8 control bytes; for example, _DM 72 gives 64, _ZB 84 gives 76, and
		// 802.15.4 with encryption 94 gives 86.
		max_payload-=8; //delete control bytes
	}
    
	  // WaitForData
	  // Waits for a determined length data message
	  // Used with a defined timeout
	  // Takes one parameter: Length of the message


		void waitForData(int length){
			// Reads input until it has consumed a start byte 0x7E and a two-byte length field
			// equal to length-4, then returns with that frame's payload and checksum still in the
			// stream, where callers read them from index 3. A frame of any other length is read
			// out whole and dropped. After 4000 polling rounds the method returns without any
			// signal, so callers test available() afterwards.
			int tiempo=0;      
			byte [] inByte = new byte[1];
			byte [] lengthBytes = new byte[2];

			int longitud=0;
			boolean header=false;
			int xbeePacketLength = 0;
			byte [] lector = new byte[1];

			try {
				// The first condition alone ends the loop as soon as a matching length field is
				// read; tiempo bounds the wait when none comes.
				while(xbeePacketLength!=(length-4) && longitud<=xbeePacketLength && tiempo<4000){

					if (inStream.available() >= 1){
						if(header==false){
							inStream.read(inByte);
							if(DEBUG)System.out.println(String.format("recibido %02x", inByte[0]));
		      
							//******* header recognition
		      
							if(inByte[0]==0x7e){ 
								// The 50 ms pause lets the two length bytes arrive. If fewer than
								// two are buffered by then, the start byte is already consumed and
								// the search goes on with later bytes.
								waitMs(50);
		        
								if (inStream.available() >= 2){
									inStream.read(lengthBytes); 
									// The length is big-endian: the bytes 0x00 0x07 give 7, which
									// is what a call with length 11 expects.
									xbeePacketLength=((lengthBytes[0] & 0xff) << 8) + (lengthBytes[1] & 0xff);
									if(DEBUG)System.out.println("hex size: " + xbeePacketLength+ " expected: "+length+"-"+4);
		    			  
									if(xbeePacketLength!=length-4){ //Filtrated drift bytes
										FileOutputStream fos = null;
		              
										OutputStreamWriter out = null;
										if(DEBUG)System.out.print(String.format("%02x", inByte[0]));
										if(DEBUG)System.out.print(String.format("%02x", lengthBytes[0]));
										if(DEBUG)System.out.print(String.format("%02x", lengthBytes[1]));
		                 
										if(!discardedDataFile.equals("")){
											fos = new FileOutputStream(discardedDataFile,true);
											out = new OutputStreamWriter(fos,"UTF-8");
											out.write(String.format("%02x", inByte[0])); 
											out.write(String.format("%02x", lengthBytes[0]));
											out.write(String.format("%02x", lengthBytes[1]));
										}
		                   
		                   
		                   
										// A mismatched frame is read out as its length plus one
										// byte, that is its payload and checksum, so the next
										// search starts at the byte after it. Each one is appended
										// to the log file as its own hex line.
										for(int i=0; i< xbeePacketLength+1;i++){
											inStream.read(lector);
			              
											if(out!=null)out.write(String.format("%02x", lector[0])); 
											if(DEBUG)System.out.print(String.format("%02x", lector[0]));
										}
		                  
										if(out!=null)out.write("\n"); 
		                   
		                   
										if(out!=null)out.close();
										if(DEBUG)System.out.print("\n");

									} else{ 
										if(DEBUG)System.out.print(String.format("long: %02x",lengthBytes[0])); 
										if(DEBUG)System.out.println(String.format("%02x",lengthBytes[1]));
										header=true;
										longitud=inStream.available(); 
									}
								}
							}else if(DEBUG)System.out.println(String.format("Descartado: %02x", inByte[0]));
						}
		      
						else{
							longitud=inStream.available(); 
							if(DEBUG)System.out.println("longitud: "+longitud);
						} 
						}
						// Each round sleeps 1 ms and counts one tick toward the 4000-tick limit
						// and toward the spinner, which advances one step every 300 ticks across
						// calls.
						Thread.sleep(1);
	      
						tiempo=tiempo+1;

						lastPrintedTiempo++;
						if(lastPrinted<lastPrintedTiempo){
							lastPrinted+=300;


							switch (stateBar){
								case 0: System.out.print("-\r"); break;
								case 1: System.out.print("\\\r"); break;
								case 2: System.out.print("|\r"); break;
								case 3: System.out.print("/\r"); break;
							}
							stateBar = (stateBar + 1)%4;
						}
					}  
			} 
			catch (IOException e) {
				e.printStackTrace();
				} catch (InterruptedException e) {
				e.printStackTrace();
				}
		}
	  
	  
	  // getHexInfo
	  // Gets the information about the file
	  // Takes one parameter: File path and name

	  public HexInfo getHexInfo(String fileName)
	  {
		  // Loads the file in binary form, so size is in bytes, and uses the current mode for the
		  // packet count; like loadHexFile, it replaces data. The estimate allows 0.3 s per
		  // packet, so 16 packets give 4.8 seconds.
		  loadHexFile(fileName,true);
		  calculatePayload();
		  calculatePackets();

		  HexInfo datos = new HexInfo();

		  File f = new File(fileName);

		  datos.setName(f.getName());
		  datos.setDate(new Date(f.lastModified()));
		  datos.setNumPackets(packets_to_send);
		  datos.setSize(data.length());
		  datos.setEstimatedSeconds(packets_to_send*0.3);
		  return datos;
	  }
	  
	  
	  // waitForData
	  // Waits for a start message response
	  // Used with a defined timeout
	  // Takes one parameter: If the message is broadcasted or not
	  
		public boolean waitForData(boolean isBroadcast){
			// Frames one node reply (53 or 54 bytes for verWasp 11, 51 or 52 for verWasp 12, the
			// shorter one in 802.15.4 mode), reads 51 bytes of it into index 3 onward and prints
			// its 32-character text with '$' shown as a space. Returns true only for a frame not
			// already in tablamsjes; a repeat, no data or an IOException gives false.
			boolean result=false;
	    
			byte [] nodeReply=new byte[54];
			byte [] data=new byte[32];
			boolean contiene = false;
			if (verWasp == 11){
				if(xbee_mode_send==_802_15_4)
					waitForData(53);
				else 
					waitForData(54);
			}else if (verWasp == 12){
				if(xbee_mode_send==_802_15_4)
					waitForData(51);
				else 
					waitForData(52);
			}
        
			try {
				if(inStream.available()>0)
				{
				inStream.read(nodeReply,3,51);         
				for(int i=0; i<tablamsjes.size();i++){
					if(getHexString(tablamsjes.get(i)).equals(getHexString(nodeReply)))contiene=true;
				}
      
				if(contiene==false){
					tablamsjes.add(nodeReply); 
					// The text starts at index 20 or 21 for verWasp 11 and at 18 or 19 for verWasp
					// 12; it starts one byte earlier in 802.15.4 mode because of the shorter
					// header.
					if (verWasp == 11){
						if(xbee_mode_send==_802_15_4)
							System.arraycopy(nodeReply, 20, data, 0, 32);
						else
							System.arraycopy(nodeReply, 21, data, 0, 32);
					}else if (verWasp == 12){
						if(xbee_mode_send==_802_15_4)
							System.arraycopy(nodeReply, 18, data, 0, 32);
						else
							System.arraycopy(nodeReply, 19, data, 0, 32);
					}
					// A broadcast reply names the sender by the hex of bytes 4 to 11; a unicast
					// reply prints only the text.
					if(isBroadcast)
					{
						System.out.println("---------------------------");
						System.out.println("Node "+ getHexString(nodeReply).substring(8, 24) + ": " + (new String(data, "ASCII")).replace('$', ' ') );
						System.out.println("---------------------------");
					}else
					{
						System.out.println("Node response: " + (new String(data, "ASCII")).replace('$', ' ') );
						System.out.println("---------------------------");
					}
					result=true;
				}  
				}
			} catch (IOException e) {
				e.printStackTrace();
			} 
        
        
			return result;
		}
    
		// waitForData2
		// Waits for a message containing data
		// Used with a defined timeout
		// Takes two parameters: If the message is broadcasted or not
		//				If false, prints a blank line before the data

		public boolean waitForData2(boolean isBroadcast, boolean newLineFlag){
			// Works like waitForData(boolean) but for 70-byte node frames (67 or 68 bytes for
			// verWasp 12), reading 67 bytes into index 3 onward. A text starting with START WITH
			// is printed on one line with the sender. Any other reply prints the sender, a
			// 16-character field for a broadcast, and the 32-character text found 16 bytes further
			// on. Returns true only for a new frame.
			boolean result=false;

			byte[] nodeReply = new byte[70];

			byte[] data=new byte[32];
			byte[] data2=new byte[16];
			boolean contiene = false;
			if (verWasp == 11){
				waitForData(70);
			}else if (verWasp == 12){
				if(xbee_mode_send==_802_15_4)
					waitForData(67);
				else 
					waitForData(68);
			}
			try {
				if(inStream.available()>0)
				{
					// When newLineFlag is false, a blank line is printed before the reply (println
					// of "\n" gives two line breaks). reset always passes true;
					// startWaspmoteWithFirmware passes true on its first read and false after
					// that.
					if(!newLineFlag){
						System.out.println("\n");
					}
	       
					inStream.read(nodeReply,3,67);  
					for(int i=0; i<tablamsjes.size();i++){
						if(getHexString(tablamsjes.get(i)).equals(getHexString(nodeReply))) contiene=true;
					}

					if(contiene==false){
						tablamsjes.add(nodeReply); 
						if (verWasp == 11){
							if(xbee_mode_send==_802_15_4)
								System.arraycopy(nodeReply, 20, data, 0, 32);
							else 
								System.arraycopy(nodeReply, 21, data, 0, 32);
						}else if (verWasp == 12){
							if(xbee_mode_send==_802_15_4)
								System.arraycopy(nodeReply, 18, data, 0, 32);
							else 
								System.arraycopy(nodeReply, 19, data, 0, 32);
						}

						if((new String(data, "ASCII")).startsWith("START WITH"))
						{
							System.out.println("Node "+ getHexString(nodeReply).substring(8, 24) + " - " + (new String(data, "ASCII")).replace('$', ' ') );
						}
						else
						{
							System.out.print("Node "+ getHexString(nodeReply).substring(8, 24) + " - " );
							if (verWasp == 11){
								if(xbee_mode_send==_802_15_4){
									System.arraycopy(nodeReply, 36, data, 0, 32);
									System.arraycopy(nodeReply, 20, data2, 0, 16);
								}
								else 
								{
									System.arraycopy(nodeReply, 21, data2, 0, 16); 
									System.arraycopy(nodeReply, 37, data, 0, 32);
								}
							}else if (verWasp == 12){
								if(xbee_mode_send==_802_15_4){
									System.arraycopy(nodeReply, 34, data, 0, 32);
									System.arraycopy(nodeReply, 18, data2, 0, 16);
								}
								else 
								{
									System.arraycopy(nodeReply, 19, data2, 0, 16); 
									System.arraycopy(nodeReply, 35, data, 0, 32);
								}
							}

							if(isBroadcast){
								System.out.print((new String(data2, "ASCII")) + " - "); 
							}
							System.out.println((new String(data, "ASCII")).replace('$', ' '));
						}

						result=true;
					}                  
				}
			} catch (IOException e) {
				e.printStackTrace();
			} 

			return result;
		}
		
    // Computes the checksum of the message
    private int checksum(int longMessage)
    {
		// Adds mensaje[3] through mensaje[longMessage-1] and returns 0xFF minus the low byte of
		// the sum; for example, a sum of 0x1A3 gives 0xFF - 0xA3 = 0x5C. Since the sum is taken
		// mod 0x100, non-negative entries above 255 give the same result as the low bytes that
		// write actually sends.
		int suma = 0;
	
	
		for (int k = 3; k < longMessage; k++)
		{
			suma += mensaje[k];
		}
	
		return 0xFF - (suma % 0x100);
    }


    // setNewChannel
    // Changes the gateway channel
    // Takes one parameter: Channel

    public void setNewChannel(int newChannel)
    {
		// The old channel goes to oldChannel, and the new one also becomes the channel that
		// sendStart uses by default. restoreChannel undoes only one step, since a second call
		// overwrites oldChannel.
		oldChannel = channel;
		channel = newChannel;
		configureChannel(newChannel);
    }


    // restoreChannel
    // Restores the gateway to the initial channel
    // Takes no parameters

    public void restoreChannel()
    {
	// Makes oldChannel current again and sends it to the module; before any setNewChannel,
	// oldChannel holds 0.
	channel = oldChannel;
	configureChannel(channel);
    }


    // setNewAuthKey
    // Changes the gateway auth key
    // Takes one parameter: auth (8B: hex format)

    public void setNewAuthKey(String newAuthKey)
    {
	// From here on every command frame carries the new key; restoreAuthKey puts back the key saved
	// by the last call.
	oldAuthKey = key_access;
	key_access = newAuthKey;
    }


    // restoreAuthKey
    // Restores the gateway to the initial auth key 
    // Takes no parameters

    public void restoreAuthKey()
    {
	// Must come after a setNewAuthKey: oldAuthKey starts null, and every command reads 8
	// characters of key_access.
	key_access = oldAuthKey;
    }


    // setNewEncKey
    // Changes the gateway AES key
    // Takes one parameter: AES key (16B: ASCII hex format)

    public void setNewEncKey(String newEncKey)
    {
		// Saves encryptionKey and programs the attached module with newEncKey. The encryptionKey
		// field is left unchanged, so sendStart keeps sending the saved key as the current one.
		oldEncKey = encryptionKey;
		configureAESkey(newEncKey);
    }


    // restoreEncKey
    // Restores the gateway to the initial AES key
    // Takes no parameters

    public void restoreEncKey()
    {
	// Puts the saved key back into the field and programs the module with it again.
	encryptionKey = oldEncKey;
	configureAESkey(encryptionKey);
    }
    
    /**
     * An interrupt ends the pause early and is only printed.
     */
    void waitMs(int ms){
    	try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
    }

    public void setDiscardedDataFile(String filename) {
	// From now on, each frame that waitForData(int) drops for a length mismatch is appended to
	// this file as one hex line, and the file is opened in append mode for each frame.
	this.discardedDataFile = filename;
    }
    
    public void setVerWasp(int verW){
    	// Only 11 and 12 are handled by the command methods. It can change between commands,
    	// because each command reads it when it starts.
    	verWasp = verW;
    }

}
