/*
 * Command-line front end that parses one subcommand and its options with Apache Commons CLI, then
 * drives a shared Commands object to scan nodes, read boot lists, send, start or delete programs,
 * reset nodes, or print details of a firmware hex file. main parses only the first argument
 * against a required group of command names. It then removes that token and parses the rest
 * against a sub-option set built for that command alone. MAC strings become eight-element int
 * arrays. Each action method loads link settings through read_xbee_setup, runs its Commands call
 * only when that returns 0, and closes the connection. The static cmd field carries the sub-option
 * parse into send_firmware and send_firmware_multicast, so those must run after main's second
 * parse.
 */
package comandos;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import java.util.Vector;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

import ralvevex.otap.Commands;
import ralvevex.otap.HexInfo;
import ralvevex.otap.NodeInfo;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.MissingArgumentException;
import org.apache.commons.cli.MissingOptionException;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.OptionGroup;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.PosixParser;
import org.apache.commons.cli.UnrecognizedOptionException;

/**
 * Everything is static except version, which main calls on a throwaway instance so that getClass()
 * can reach the class loader.
 */
public class Ejecuta {

	/**
	 * Single Commands instance used by every action. read_xbee_setup configures it before each
	 * operation and the action closes it afterwards, so the per-node loops below reconfigure and
	 * close it once per address.
	 */
	static Commands comandos = new Commands();
	/**
	 * Arguments left once the command token is removed. Whichever branch runs rebuilds it and
	 * parses it against that branch's sub-options.
	 */
	static String[] auxArgs;
	/**
	 * One-slot array so the first parse sees only the command name. The sub-options that follow
	 * are not defined in the top-level option set, so parsing them there would fail.
	 */
	static String mainCommand[] = new String[1] ;
	/**
	 * Holds the top-level parse first, then is overwritten by the sub-option parse. The send
	 * methods read new_channel, new_enckey and new_authkey from it later, so it must hold the
	 * sub-option parse when they run.
	 */
	static CommandLine cmd;

	/**
	 * Dispatches on the command name, builds that command's sub-options, validates the values and
	 * calls one action method per target address. Parse and validation failures print a message
	 * and help text instead of throwing; other IOExceptions from reading a MAC list file leave the
	 * method.
	 */
	public static void main(String[] args) throws IOException{		
		// options holds only the required command group. subOptions starts empty and is filled by
		// whichever branch runs.
		Options options = new Options();
		Options subOptions = new Options();
		OptionGroup principales = new OptionGroup();		
		
		// Each command is a flag without an argument. The removeAll calls below expect it written
		// with one leading dash, as in -send.
		principales.addOption(new Option("info_program", false,"shows info about hex file"));
		principales.addOption(new Option("scan_nodes", false, "scan for active nodes"));
		principales.addOption(new Option("get_boot_list", false, "get the boot list of nodes"));
		principales.addOption(new Option("send", false, "send firmware to nodes"));
		principales.addOption(new Option("start_new_program", false, "start specified program"));		
		principales.addOption(new Option("version", false, "show version of the program"));		
		principales.addOption(new Option("reset", false, "reset waspmote"));		
		principales.addOption(new Option("delete_program", false, "deletes a specified program"));		
		principales.addOption(new Option("resetPRO", false, "reset waspmote with a time between messages"));
		principales.addOption(new Option("new_config", false, "start specified program (UNICAST or BROADCAST)"));
		
		// Required group: the first parse throws MissingOptionException when none of these names
		// is given. Only one token reaches the parser, so two commands can never be selected
		// together.
		principales.setRequired(true);
		options.addOptionGroup(principales);
		
		// The same parser serves the top-level parse and the later sub-option parse.
		PosixParser parser = new PosixParser();
		
		// Only the first argument selects the main command
		if(args.length > 0)	{
			System.arraycopy(args,0, mainCommand, 0, 1);
			
		} else {
			// With no arguments the empty array is parsed. The required group is then absent, and
			// the MissingOptionException handler at the bottom prints the top-level help.
			mainCommand = args;
		}
		
		try {
			// Only one group member can be present, so at most one branch of the chain below runs.
			cmd = parser.parse(options, mainCommand);
			if (cmd.hasOption("version")) {
				new Ejecuta().version();
			} else if (cmd.hasOption("info_program")) {
				// removeAll drops every token equal to the exact string -info_program, leaving
				// only the options for the sub-parse; every branch opens the same way.
				List<String> list = new ArrayList<>(Arrays.asList(args));
				list.removeAll(Arrays.asList("-info_program"));
				auxArgs = list.toArray(new String[0]);
				
				// OptionBuilder keeps its settings in static state. Each call adds to the option
				// being built, and create() turns them into an Option and resets them, so each
				// group of calls must end with create() before the next option starts.
				OptionBuilder.withLongOpt("file");
				OptionBuilder.hasArg();
				OptionBuilder.withArgName("firmware_file.hex");
				OptionBuilder.withDescription("file containing the firmware");
				OptionBuilder.isRequired();
				Option fileName = OptionBuilder.create();
				// --file is required, so omitting it raises MissingOptionException and this
				// command's help is printed.
				subOptions.addOption(fileName);	
				
				// error collects any failure in the branch so the help text is printed once, after
				// the try block; every branch uses the same flag.
				boolean error = false;
				try {
					cmd = parser.parse(subOptions, auxArgs);
					// The path goes straight to show_hex_info, which reports a missing file
					// itself.
					show_hex_info(cmd.getOptionValue("file"));				
				} catch (MissingArgumentException e) {
					System.err.println("The option needs an argument");
					error = true;
				} catch (MissingOptionException e) {
					System.err.println("The command needs to specify an option");
					error = true;
				}
				if(error){
					HelpFormatter formatter2 = new HelpFormatter();
					formatter2.printHelp("otap -info_program", subOptions);
				}	
			} else if (cmd.hasOption("scan_nodes")) {
				List<String> list = new ArrayList<>(Arrays.asList(args));
				list.removeAll(Arrays.asList("-scan_nodes"));
				auxArgs = list.toArray(new String[0]);
				
				OptionBuilder.withLongOpt("mode");
				OptionBuilder.hasArg();
				OptionBuilder.withArgName("UNICAST|BROADCAST");
				OptionBuilder.withDescription("scanning mode");
				OptionBuilder.isRequired();
				Option mode = OptionBuilder.create();
				subOptions.addOption(mode);
				
				OptionBuilder.withLongOpt("time");
				OptionBuilder.hasArg();
				OptionBuilder.withArgName("seconds");
				OptionBuilder.withDescription("timeout seconds (optional, by default 10)");
				Option time = OptionBuilder.create();
				subOptions.addOption(time);
				
				OptionBuilder.withLongOpt("mac");
				OptionBuilder.hasArg();
				OptionBuilder.withArgName("000000000000000");
				OptionBuilder.withDescription("mac address, 16 hex characters, separated with commas");
				Option macString = OptionBuilder.create();
				subOptions.addOption(macString);
							
				boolean error = false;
				// Default scan timeout in milliseconds, used when --time is absent.
				int msTimeout = 10000;
				try {
					cmd = parser.parse(subOptions, auxArgs);
					// --time is in seconds and read with Integer.decode, so 5 gives 5000 ms and
					// 0x0A gives 10000 ms.
					if(cmd.hasOption("time"))
						msTimeout = Integer.decode(cmd.getOptionValue("time"))*1000;
					// UNICAST needs --mac with exactly 16 characters. Without it, or with any mode
					// other than UNICAST or BROADCAST, the else branch reports a wrong invocation.
					if(cmd.getOptionValue("mode").equals("UNICAST") && cmd.hasOption("mac") && cmd.getOptionValue("mac").length() == 16){
						// The 16 hex characters become 8 values, two characters each with a 0x
						// prefix. For example, 0013A20040A1B2C3 gives 0x00, 0x13, 0xA2, 0x00,
						// 0x40, 0xA1, 0xB2, 0xC3.
						int mac[] = new int[8];
						for(int i = 0; i<8; i++)
							mac[i] = Integer.decode("0x"+cmd.getOptionValue("mac").substring(i*2, i*2+2));
						read_nodes_firmware(mac,msTimeout); 
					} else if(cmd.getOptionValue("mode").equals("BROADCAST")) {
						// BROADCAST uses this fixed 8-value address in place of a node MAC; every
						// broadcast branch in the class builds the same constant.
						int mac[] = new int[] {0x00,0x00,0x00,0x00,0x00,0x00,0xFF,0xFF};
						read_nodes_firmware(mac,msTimeout); 
					} else {
						System.err.println("Wrong mode invocation");
						error = true;
					}				
				} catch (NumberFormatException e) {
					e.printStackTrace();
					System.err.println("Parameter must be a number");
					error = true;
				} catch (MissingArgumentException e) {
					System.err.println("The option needs an argument");
					error = true;
				} catch (MissingOptionException e) {
					System.err.println("The command needs required options");
					error = true;
				}
				if(error){
					HelpFormatter formatter2 = new HelpFormatter();
					formatter2.printHelp("otap -scan_nodes", subOptions);
				}
		
			} else if (cmd.hasOption("get_boot_list")) {
				List<String> list = new ArrayList<>(Arrays.asList(args));
				list.removeAll(Arrays.asList("-get_boot_list"));
				auxArgs = list.toArray(new String[0]);
				
				OptionBuilder.withLongOpt("mode");
				OptionBuilder.hasArg();
				OptionBuilder.withArgName("UNICAST");
				OptionBuilder.withDescription("target mode");
				OptionBuilder.isRequired();
				Option mode = OptionBuilder.create();
				subOptions.addOption(mode);
				
				OptionBuilder.withLongOpt("mac");
				// hasArgs with a comma separator lets --mac carry several addresses.
				// getOptionValues returns them split, so a,b yields two entries.
				OptionBuilder.hasArgs();
				OptionBuilder.withValueSeparator(',');
				OptionBuilder.withArgName("000000000000000");
				OptionBuilder.withDescription("mac address, 16 hex characters");
				Option macString = OptionBuilder.create();
				subOptions.addOption(macString);					
				
				boolean error = false;
				try {
					cmd = parser.parse(subOptions, auxArgs);
					// UNICAST is the only mode accepted here, and --mac must carry at least one
					// value.
					if(cmd.getOptionValue("mode").equals("UNICAST") && cmd.hasOption("mac") && cmd.getOptionValues("mac").length>=1){
						// The eight slots are reused and fully overwritten for each MAC before
						// read_boot_list runs.
						int mac[] = new int[8];
						for(int j = 0; j<cmd.getOptionValues("mac").length; j++){
							// Entries that are not exactly 16 characters are skipped without a
							// message while the others are still queried.
							if(cmd.getOptionValues("mac")[j].length() == 16){
								for(int i = 0; i<8; i++) mac[i] = Integer.decode("0x"+cmd.getOptionValues("mac")[j].substring(i*2, i*2+2));
								read_boot_list(mac); 
							}
						}
					} else {
						System.err.println("Mode not recognized");
						error = true;
					}				
				} catch (NumberFormatException e) {
					System.err.println("Parameter must be a number");
					error = true;
				} catch (MissingArgumentException e) {
					System.err.println("The option needs an argument");
					error = true;
				} catch (MissingOptionException e) {
					System.err.println("The command needs required options");
					error = true;
				}				
				if(error){
					HelpFormatter formatter2 = new HelpFormatter();
					formatter2.printHelp("otap -get_boot_list", subOptions);
				}
			} else if (cmd.hasOption("send")) {
				List<String> list = new ArrayList<>(Arrays.asList(args));
				list.removeAll(Arrays.asList("-send"));
				auxArgs = list.toArray(new String[0]);
				
				OptionBuilder.withLongOpt("mode");
				OptionBuilder.hasArg();
				OptionBuilder.withArgName("UNICAST|MULTICAST|BROADCAST");
				OptionBuilder.withDescription("transmission mode");
				OptionBuilder.isRequired();
				Option mode = OptionBuilder.create();
				subOptions.addOption(mode);
				
				OptionBuilder.withLongOpt("mac");
				OptionBuilder.hasArgs();
				OptionBuilder.withValueSeparator(',');
				OptionBuilder.withArgName("000000000000000");
				OptionBuilder.withDescription("mac address, 16 hex characters, separated by commas");
				Option macString = OptionBuilder.create();
				subOptions.addOption(macString);
				
				OptionBuilder.withLongOpt("new_channel");
				OptionBuilder.hasArg();
				OptionBuilder.withArgName("00|0x00");
				OptionBuilder.withDescription("channel in decimal or hexadecimal format");
				Option newChannel = OptionBuilder.create();
				subOptions.addOption(newChannel);
				
				OptionBuilder.withLongOpt("new_enckey");
				OptionBuilder.hasArg();
				OptionBuilder.withArgName("1234567890123456");
				OptionBuilder.withDescription("16 ascii characters");
				Option newEncKey = OptionBuilder.create();
				subOptions.addOption(newEncKey);
				
				OptionBuilder.withLongOpt("new_authkey");
				OptionBuilder.hasArg();
				OptionBuilder.withArgName("TESVOKEY");
				OptionBuilder.withDescription("8 ascii characters");
				Option newAuthKey = OptionBuilder.create();
				subOptions.addOption(newAuthKey);
				
				OptionBuilder.withLongOpt("file");
				OptionBuilder.hasArg();
				OptionBuilder.withArgName("firmware_file.hex");
				OptionBuilder.withDescription("file containing the firmware");
				OptionBuilder.isRequired();
				Option fileName = OptionBuilder.create();
				subOptions.addOption(fileName);
				
				OptionBuilder.withLongOpt("pid");
				OptionBuilder.hasArg();
				OptionBuilder.withArgName("PROGRAM");
				OptionBuilder.withDescription("program identifier, 7 characters");
				OptionBuilder.isRequired();
				Option pid = OptionBuilder.create();
				subOptions.addOption(pid);
				
				OptionBuilder.withLongOpt("deliveries");
				OptionBuilder.hasArg();
				OptionBuilder.withArgName("times");
				OptionBuilder.withDescription("number of times each packet is sent");
				Option deliveries = OptionBuilder.create();
				subOptions.addOption(deliveries);				
				
				boolean error = false;
                // isBinary is never changed in this branch, so loadHexFile always receives true
                // from this command.
                boolean isBinary = true;
				// Number of times each packet is sent; 1 unless --deliveries gives another value.
				int numDeliveries = 1;
				try {
					cmd = parser.parse(subOptions, auxArgs);
					// --deliveries is read with Integer.decode, so hex such as 0x3 is accepted. A
					// non-number ends in the NumberFormatException handler.
					if(cmd.hasOption("deliveries"))
						numDeliveries = Integer.decode(cmd.getOptionValue("deliveries"));
					// The program id must be exactly 7 characters before any mode is considered;
					// send_firmware later pads it to 32 characters with '*'.
					if(cmd.getOptionValue("pid").length() == 7){
						// In UNICAST only the first --mac value is used and it must be 16
						// characters; further comma-separated values are not read.
						if(cmd.getOptionValue("mode").equals("UNICAST") && cmd.hasOption("mac") && cmd.getOptionValue("mac").length() == 16){
							int mac[] = new int[8];
							for(int i = 0; i<8; i++)
								mac[i] = Integer.decode("0x"+cmd.getOptionValue("mac").substring(i*2, i*2+2));
							send_firmware(mac, cmd.getOptionValue("pid"), cmd.getOptionValue("file"),false, isBinary, numDeliveries);
						} else if(cmd.getOptionValue("mode").equals("MULTICAST") && cmd.hasOption("mac") && cmd.getOptionValues("mac").length>=1){
							// MULTICAST and BROADCAST raise the default of 1 to 2 deliveries. Any
							// other value given with --deliveries is kept, so 3 stays 3.
							if(numDeliveries==1)	numDeliveries=2;
							// One 8-value row per MAC. A value shorter than 16 characters makes
							// substring throw StringIndexOutOfBoundsException, which is reported
							// as a MAC length error.
							int mac[][] = new int[cmd.getOptionValues("mac").length][8];
							for(int j = 0; j<cmd.getOptionValues("mac").length; j++){
								for(int i = 0; i<8; i++)
									mac[j][i] = Integer.decode("0x"+cmd.getOptionValues("mac")[j].substring(i*2, i*2+2));
							}
							// All addresses go to send_firmware_multicast together. It announces
							// the transfer to each node and then sends the image a single time.
							send_firmware_multicast(mac, cmd.getOptionValue("pid"), cmd.getOptionValue("file"),false, isBinary, numDeliveries);
						} else if(cmd.getOptionValue("mode").equals("BROADCAST")){
							int mac[] = new int[] {0x00,0x00,0x00,0x00,0x00,0x00,0xFF,0xFF};
							if(numDeliveries==1)	numDeliveries=2;
							// The broadcast flag is true only in this branch of the send command.
							send_firmware(mac, cmd.getOptionValue("pid"), cmd.getOptionValue("file"),true, isBinary, numDeliveries);
						} else {
							System.err.println("Mode not recognized");
							error = true;
						}				
					} else {
						System.err.println("The pid must be 7 ascii chars");
						error = true;
					}
				} catch (StringIndexOutOfBoundsException e) {
					System.err.println("Macs must be 16 characters");
					error = true;
				} catch (NumberFormatException e) {
					System.err.println("Parameter must be a number");
					error = true;
				} catch (MissingArgumentException e) {
					System.err.println("The option needs an argument");
					error = true;
				} catch (MissingOptionException e) {
					System.err.println("The command needs required options");
					error = true;
				}
				if(error){
					HelpFormatter formatter2 = new HelpFormatter();
					formatter2.printHelp("otap -send", subOptions);
				}		
				
			} else if (cmd.hasOption("reset")) {
				List<String> list = new ArrayList<>(Arrays.asList(args));
				list.removeAll(Arrays.asList("-reset"));
				auxArgs = list.toArray(new String[0]);
				
				OptionBuilder.withLongOpt("mode");
				OptionBuilder.hasArg();
				OptionBuilder.withArgName("UNICAST|MULTICAST|BROADCAST");
				OptionBuilder.withDescription("reset mode");
				OptionBuilder.isRequired();
				Option mode = OptionBuilder.create();
				subOptions.addOption(mode);				
				
				OptionBuilder.withLongOpt("mac");
				OptionBuilder.hasArgs();
				OptionBuilder.withValueSeparator(',');
				OptionBuilder.withArgName("000000000000000");
				OptionBuilder.withDescription("mac address, 16 hex characters");
				Option macString = OptionBuilder.create();
				subOptions.addOption(macString);
				
				OptionBuilder.withLongOpt("macs_file");
				OptionBuilder.hasArg();
				OptionBuilder.withArgName("list.txt");
				OptionBuilder.withDescription("file containing list of macs (select MULTICAST)");
				Option fileName = OptionBuilder.create();
				subOptions.addOption(fileName);
				
				boolean error = false;
				try {
					cmd = parser.parse(subOptions, auxArgs);
					if(cmd.getOptionValue("mode").equals("UNICAST") && cmd.hasOption("mac") && cmd.getOptionValue("mac").length() == 16){
						int mac[] = new int[8];
						for(int i = 0; i<8; i++)
							mac[i] = Integer.decode("0x"+cmd.getOptionValue("mac").substring(i*2, i*2+2));
						reset_waspmote(mac);
					} else if(cmd.getOptionValue("mode").equals("MULTICAST") && cmd.hasOption("mac") && cmd.getOptionValues("mac").length >= 1){
						int mac[] = new int[8];
						for(int j = 0; j<cmd.getOptionValues("mac").length; j++){		
							for(int i = 0; i<8; i++){
								mac[i] = Integer.decode("0x"+cmd.getOptionValues("mac")[j].substring(i*2, i*2+2));
							}
							// Each node gets its own reset_waspmote call, which reloads the
							// settings and reconfigures and closes comandos.
							reset_waspmote(mac);
						}
					} else if (cmd.getOptionValue("mode").equals("MULTICAST") && cmd.hasOption("macs_file")){
						int mac[] = new int[8];		
						// The path is used as given, so a relative name is resolved against the
						// working directory.
						File file = new File(cmd.getOptionValue("macs_file"));
						// FileReader throws FileNotFoundException for a missing path, handled
						// below as a missing file.
						BufferedReader reader = new BufferedReader (new FileReader (file));
						String text = null;

						try {
							while ((text = reader.readLine()) != null) {
								// Each line must be exactly 16 characters. Other lines, blank ones
								// included, are reported and skipped while the remaining lines are
								// still processed, and the help text follows at the end.
								if(text.length() == 16){
									for(int i = 0; i<8; i++){
										mac[i] = Integer.decode("0x"+text.substring(i*2, i*2+2));
									}
									reset_waspmote(mac);
								} else {
									System.err.println("Macs must be 16 characters");
									error = true;
								}
							}
						} finally {
							// Closing in finally releases the file even when a reset call throws.
							reader.close();
						}
					} else if(cmd.getOptionValue("mode").equals("BROADCAST")) {
						int mac[] = new int[] {0x00,0x00,0x00,0x00,0x00,0x00,0xFF,0xFF};
						reset_waspmote(mac);
					} else {
						System.err.println("Mode not recognized");
						error = true;
					}				
				} catch (StringIndexOutOfBoundsException e) {
					System.err.println("Macs must be 16 characters");
					error = true;
				} catch (FileNotFoundException e) {
					System.err.println("File doesn't exists");
					error = true;
				} catch (NumberFormatException e) {
					System.err.println("Parameter must be a number");
					error = true;
				} catch (MissingArgumentException e) {
					System.err.println("The option needs an argument");
					error = true;
				} catch (MissingOptionException e) {
					System.err.println("The command needs required options");
					error = true;
				}
				if(error){
					HelpFormatter formatter2 = new HelpFormatter();
					formatter2.printHelp("otap -reset", subOptions);
				}
                
            }else if (cmd.hasOption("resetPRO")) {
				List<String> list = new ArrayList<>(Arrays.asList(args));
				list.removeAll(Arrays.asList("-resetPRO"));
				auxArgs = list.toArray(new String[0]);
                
                OptionBuilder.withLongOpt("time");
				OptionBuilder.hasArg();
				OptionBuilder.withArgName("milliseconds");
				OptionBuilder.withDescription("milliseconds between messages for reset PRO");
				Option time = OptionBuilder.create();
				subOptions.addOption(time);
				
				OptionBuilder.withLongOpt("mode");
				OptionBuilder.hasArg();
				OptionBuilder.withArgName("UNICAST|MULTICAST|BROADCAST");
				OptionBuilder.withDescription("reset mode");
				OptionBuilder.isRequired();
				Option mode = OptionBuilder.create();
				subOptions.addOption(mode);				
				
				OptionBuilder.withLongOpt("mac");
				OptionBuilder.hasArgs();
				OptionBuilder.withValueSeparator(',');
				OptionBuilder.withArgName("000000000000000");
				OptionBuilder.withDescription("mac address, 16 hex characters");
				Option macString = OptionBuilder.create();
				subOptions.addOption(macString);
				
				OptionBuilder.withLongOpt("macs_file");
				OptionBuilder.hasArg();
				OptionBuilder.withArgName("list.txt");
				OptionBuilder.withDescription("file containing list of macs (select MULTICAST)");
				Option fileName = OptionBuilder.create();
				subOptions.addOption(fileName);
				
				boolean error = false;
				try {
					cmd = parser.parse(subOptions, auxArgs);
					if(cmd.getOptionValue("mode").equals("UNICAST") && cmd.hasOption("mac") && cmd.getOptionValue("mac").length() == 16){
						int mac[] = new int[8];
						for(int i = 0; i<8; i++)
							mac[i] = Integer.decode("0x"+cmd.getOptionValue("mac").substring(i*2, i*2+2));
                        // --time is read with Integer.valueOf, so only decimal milliseconds are
                        // accepted, such as 500. When --time is absent, valueOf(null) throws
                        // NumberFormatException, reported below as a number error.
                        int timeInt = Integer.valueOf(cmd.getOptionValue("time"));
						resetPRO_waspmote(mac, timeInt);
					} else if(cmd.getOptionValue("mode").equals("MULTICAST") && cmd.hasOption("mac") && cmd.getOptionValues("mac").length >= 1){
						int mac[] = new int[8];
						for(int j = 0; j<cmd.getOptionValues("mac").length; j++){		
							for(int i = 0; i<8; i++){
								mac[i] = Integer.decode("0x"+cmd.getOptionValues("mac")[j].substring(i*2, i*2+2));
							}
							// The value is parsed again for every MAC in the list; each node gets
							// the same interval.
							int timeInt = Integer.valueOf(cmd.getOptionValue("time"));
                            resetPRO_waspmote(mac, timeInt);
						}
					} else if (cmd.getOptionValue("mode").equals("MULTICAST") && cmd.hasOption("macs_file")){
						int mac[] = new int[8];		
						File file = new File(cmd.getOptionValue("macs_file"));
						BufferedReader reader = new BufferedReader (new FileReader (file));
						String text = null;

						try {
							while ((text = reader.readLine()) != null) {
								if(text.length() == 16){
									for(int i = 0; i<8; i++){
										mac[i] = Integer.decode("0x"+text.substring(i*2, i*2+2));
									}
	                                int timeInt = Integer.valueOf(cmd.getOptionValue("time"));
									resetPRO_waspmote(mac, timeInt);
								} else {
									System.err.println("Macs must be 16 characters");
									error = true;
								}
							}
						} finally {
							reader.close();
						}
					} else if(cmd.getOptionValue("mode").equals("BROADCAST")) {
						int mac[] = new int[] {0x00,0x00,0x00,0x00,0x00,0x00,0xFF,0xFF};
						reset_waspmote(mac);
					} else {
						System.err.println("Mode not recognized");
						error = true;
					}				
				} catch (StringIndexOutOfBoundsException e) {
					System.err.println("Macs must be 16 characters");
					error = true;
				} catch (FileNotFoundException e) {
					System.err.println("File doesn't exists");
					error = true;
				} catch (NumberFormatException e) {
					System.err.println("Parameter must be a number");
					error = true;
				} catch (MissingArgumentException e) {
					System.err.println("The option needs an argument");
					error = true;
				} catch (MissingOptionException e) {
					System.err.println("The command needs required options");
					error = true;
				}
				if(error){
					HelpFormatter formatter2 = new HelpFormatter();
					formatter2.printHelp("otap -reset", subOptions);
				}	
			} else if (cmd.hasOption("start_new_program")) {
				List<String> list = new ArrayList<>(Arrays.asList(args));
				list.removeAll(Arrays.asList("-start_new_program"));
				auxArgs = list.toArray(new String[0]);
				
				OptionBuilder.withLongOpt("mode");
				OptionBuilder.hasArg();
				OptionBuilder.withArgName("UNICAST|MULTICAST|BROADCAST");
				OptionBuilder.withDescription("start mode");
				OptionBuilder.isRequired();
				Option mode = OptionBuilder.create();
				subOptions.addOption(mode);
				
				OptionBuilder.withLongOpt("pid");
				OptionBuilder.hasArg();
				OptionBuilder.withArgName("program_name");
				OptionBuilder.withDescription("the program identifier(7 characters");
				OptionBuilder.isRequired();
				Option progName = OptionBuilder.create();
				subOptions.addOption(progName);
				
				OptionBuilder.withLongOpt("mac");
				OptionBuilder.hasArgs();
				OptionBuilder.withValueSeparator(',');
				OptionBuilder.withArgName("000000000000000");
				OptionBuilder.withDescription("mac address, 16 hex characters");
				Option macString = OptionBuilder.create();
				subOptions.addOption(macString);
				
				OptionBuilder.withLongOpt("macs_file");
				OptionBuilder.hasArg();
				OptionBuilder.withArgName("list.txt");
				OptionBuilder.withDescription("file containing list of macs (if MULTICAST enabled)");
				Option fileName = OptionBuilder.create();
				subOptions.addOption(fileName);
				
				boolean error = false;
				try {
					cmd = parser.parse(subOptions, auxArgs);
					// The length check comes first, so with a bad id no mode is attempted and the
					// help is printed.
					if(cmd.getOptionValue("pid").length() == 7){
						if(cmd.getOptionValue("mode").equals("UNICAST") && cmd.hasOption("mac") && cmd.getOptionValue("mac").length() == 16){
							int mac[] = new int[8];
							for(int i = 0; i<8; i++)
								mac[i] = Integer.decode("0x"+cmd.getOptionValue("mac").substring(i*2, i*2+2));
							// %1$-32s left-justifies the id in 32 characters and the padding
							// spaces become '*': PROGRAM becomes PROGRAM followed by 25 '*'. Any
							// space inside the id also becomes '*'.
							start_firmware(mac, String.format("%1$-32s", cmd.getOptionValue("pid")).replace(' ','*'));
						} else if(cmd.getOptionValue("mode").equals("MULTICAST") && cmd.hasOption("mac") && cmd.getOptionValues("mac").length >= 1){
							int mac[] = new int[8];
							for(int j = 0; j<cmd.getOptionValues("mac").length; j++){		
								for(int i = 0; i<8; i++){
									mac[i] = Integer.decode("0x"+cmd.getOptionValues("mac")[j].substring(i*2, i*2+2));
								}
								start_firmware(mac, String.format("%1$-32s", cmd.getOptionValue("pid")).replace(' ','*'));
							}
						} else if (cmd.getOptionValue("mode").equals("MULTICAST") && cmd.hasOption("macs_file")){
							int mac[] = new int[8];		
							File file = new File(cmd.getOptionValue("macs_file"));
							BufferedReader reader = new BufferedReader (new FileReader (file));
							String text = null;

							try {
								while ((text = reader.readLine()) != null) {
									if(text.length() == 16){
										for(int i = 0; i<8; i++){
											mac[i] = Integer.decode("0x"+text.substring(i*2, i*2+2));
										}
										// Each valid line starts the same padded program id on
										// that node.
										start_firmware(mac, String.format("%1$-32s", cmd.getOptionValue("pid")).replace(' ','*'));
									} else {
										System.err.println("Macs must be 16 characters ");
										error = true;
									}
								}
							} finally {
								reader.close();
							}
						} else if(cmd.getOptionValue("mode").equals("BROADCAST")) {
							int mac[] = new int[] {0x00,0x00,0x00,0x00,0x00,0x00,0xFF,0xFF};
							start_firmware(mac, String.format("%1$-32s", cmd.getOptionValue("pid")).replace(' ','*'));
						} else {
							System.err.println("Mode not recognized");
							error = true;
						}			
					} else {
						System.err.println("Pid must be 7 characters");
						error = true;
					}
				} catch (StringIndexOutOfBoundsException e) {
					System.err.println("Macs must be 16 characters");
					error = true;
				} catch (FileNotFoundException e) {
					System.err.println("File doesn't exists");
					error = true;
				} catch (NumberFormatException e) {
					System.err.println("Parameter must be a number");
					error = true;
				} catch (MissingArgumentException e) {
					System.err.println("The option needs an argument");
					error = true;
				} catch (MissingOptionException e) {
					System.err.println("The command needs required options");
					error = true;
				}
				if(error){
					HelpFormatter formatter2 = new HelpFormatter();
					formatter2.printHelp("otap -start_new_program", subOptions);
				}					
				
			} else if (cmd.hasOption("new_config")) {
				List<String> list = new ArrayList<>(Arrays.asList(args));
				list.removeAll(Arrays.asList("-new_config"));
				auxArgs = list.toArray(new String[0]);
				
				OptionBuilder.withLongOpt("mode");
				OptionBuilder.hasArg();
				OptionBuilder.withArgName("UNICAST|BROADCAST");
				OptionBuilder.withDescription("start mode");
				OptionBuilder.isRequired();
				Option mode = OptionBuilder.create();
				subOptions.addOption(mode);
				
				OptionBuilder.withLongOpt("mac");
				OptionBuilder.hasArgs();
				OptionBuilder.withValueSeparator(',');
				OptionBuilder.withArgName("000000000000000");
				OptionBuilder.withDescription("mac address, 16 hex characters");
				Option macString = OptionBuilder.create();
				subOptions.addOption(macString);				
				
				OptionBuilder.withLongOpt("mac2");
				OptionBuilder.hasArgs();
				OptionBuilder.withValueSeparator(',');
				OptionBuilder.withArgName("000000000000000");
				OptionBuilder.withDescription("mac address, 16 hex characters");
				OptionBuilder.create();
				subOptions.addOption(macString);		
				
				OptionBuilder.withLongOpt("pid");
				OptionBuilder.hasArg();
				OptionBuilder.withArgName("program_name");
				OptionBuilder.withDescription("the program identifier(7 characters");
				OptionBuilder.isRequired();
				Option progName = OptionBuilder.create();
				subOptions.addOption(progName);
				
				OptionBuilder.withLongOpt("macs_file");
				OptionBuilder.hasArg();
				OptionBuilder.withArgName("list.txt");
				OptionBuilder.withDescription("file containing list of macs (if MULTICAST enabled)");
				Option fileName = OptionBuilder.create();
				subOptions.addOption(fileName);			
				
				boolean error = false;
				try {
					cmd = parser.parse(subOptions, auxArgs);
					if(cmd.getOptionValue("pid").length() == 7){
						// This command accepts UNICAST and BROADCAST only, and like
						// start_new_program it sends the padded id through start_firmware.
						if(cmd.getOptionValue("mode").equals("UNICAST") && cmd.hasOption("mac") && cmd.getOptionValue("mac").length() == 16){
							int mac[] = new int[8];
							for(int i = 0; i<8; i++)
								mac[i] = Integer.decode("0x"+cmd.getOptionValue("mac").substring(i*2, i*2+2));
							start_firmware(mac, String.format("%1$-32s", cmd.getOptionValue("pid")).replace(' ','*'));
						} else if(cmd.getOptionValue("mode").equals("BROADCAST")) {
							int mac[] = new int[] {0x00,0x00,0x00,0x00,0x00,0x00,0xFF,0xFF};
							start_firmware(mac, String.format("%1$-32s", cmd.getOptionValue("pid")).replace(' ','*'));
						} else {
							System.err.println("Mode not recognized");
							error = true;
						}			
					} else {
						System.err.println("Pid must be 7 characters");
						error = true;
					}
				} catch (NumberFormatException e) {
					System.err.println("Parameter must be a number");
					error = true;
				} catch (MissingArgumentException e) {
					System.err.println("The option needs an argument");
					error = true;
				} catch (MissingOptionException e) {
					System.err.println("The command needs required options");
					error = true;
				}
				if(error){
					HelpFormatter formatter2 = new HelpFormatter();
					formatter2.printHelp("otap -start_new_program", subOptions);
				}			
				
			}else if (cmd.hasOption("delete_program")) {
				List<String> list = new ArrayList<>(Arrays.asList(args));
				list.removeAll(Arrays.asList("-delete_program"));
				auxArgs = list.toArray(new String[0]);
				
				OptionBuilder.withLongOpt("mode");
				OptionBuilder.hasArg();
				OptionBuilder.withArgName("UNICAST|MULTICAST|BROADCAST");
				OptionBuilder.withDescription("start mode");
				OptionBuilder.isRequired();
				Option mode = OptionBuilder.create();
				subOptions.addOption(mode);
				
				OptionBuilder.withLongOpt("pid");
				OptionBuilder.hasArg();
				OptionBuilder.withArgName("program_name");
				OptionBuilder.withDescription("the program identifier(7 characters ");
				OptionBuilder.isRequired();
				Option progName = OptionBuilder.create();
				subOptions.addOption(progName);
				
				OptionBuilder.withLongOpt("mac");
				OptionBuilder.hasArgs();
				OptionBuilder.withValueSeparator(',');
				OptionBuilder.withArgName("000000000000000");
				OptionBuilder.withDescription("mac address, 16 hex characters");
				Option macString = OptionBuilder.create();
				subOptions.addOption(macString);
				
				OptionBuilder.withLongOpt("macs_file");
				OptionBuilder.hasArg();
				OptionBuilder.withArgName("list.txt");
				OptionBuilder.withDescription("file containing list of macs (if MULTICAST enabled)");
				Option fileName = OptionBuilder.create();
				subOptions.addOption(fileName);					
				
				boolean error = false;
				try {
					cmd = parser.parse(subOptions, auxArgs);
					if(cmd.getOptionValue("pid").length() == 7){
						if(cmd.getOptionValue("mode").equals("UNICAST") && cmd.hasOption("mac") && cmd.getOptionValue("mac").length() == 16){
							int mac[] = new int[8];
							for(int i = 0; i<8; i++)
								mac[i] = Integer.decode("0x"+cmd.getOptionValue("mac").substring(i*2, i*2+2));
							// Only the BROADCAST branch of this command passes true as the third
							// argument to delete_firmware.
							delete_firmware(mac, String.format("%1$-32s", cmd.getOptionValue("pid")).replace(' ','*'),false);
						} else if(cmd.getOptionValue("mode").equals("MULTICAST") && cmd.hasOption("mac") && cmd.getOptionValues("mac").length >= 1){
							int mac[] = new int[8];
							for(int j = 0; j<cmd.getOptionValues("mac").length; j++){		
								for(int i = 0; i<8; i++){
									mac[i] = Integer.decode("0x"+cmd.getOptionValues("mac")[j].substring(i*2, i*2+2));
								}
								delete_firmware(mac, String.format("%1$-32s", cmd.getOptionValue("pid")).replace(' ','*'),false);
							}
						} else if (cmd.getOptionValue("mode").equals("MULTICAST") && cmd.hasOption("macs_file")){
							int mac[] = new int[8];		
							File file = new File(cmd.getOptionValue("macs_file"));
							BufferedReader reader = new BufferedReader (new FileReader (file));
							String text = null;

							try {
								while ((text = reader.readLine()) != null) {
									if(text.length() == 16){
										for(int i = 0; i<8; i++){
											mac[i] = Integer.decode("0x"+text.substring(i*2, i*2+2));
										}
										// Lines from the file are handled like --mac entries: one
										// delete_firmware call per valid 16-character line.
										delete_firmware(mac, String.format("%1$-32s", cmd.getOptionValue("pid")).replace(' ','*'),false);
									} else {
										System.err.println("Macs must be 16 characters ");
										error = true;
									}
								}
							} finally {
								reader.close();
							}
						} else if(cmd.getOptionValue("mode").equals("BROADCAST")) {
							int mac[] = new int[] {0x00,0x00,0x00,0x00,0x00,0x00,0xFF,0xFF};
							delete_firmware(mac, String.format("%1$-32s", cmd.getOptionValue("pid")).replace(' ','*'),true);
						} else {
							System.err.println("Mode not recognized");
							error = true;
						}			
					} else {
						System.err.println("Pid must be 7 characters ");
						error = true;
					}
				} catch (StringIndexOutOfBoundsException e) {
					System.err.println("Macs must be 16 characters");
					error = true;
				} catch (FileNotFoundException e) {
					System.err.println("File doesn't exists");
					error = true;
				} catch (NumberFormatException e) {
					System.err.println("Parameter must be a number");
					error = true;
				} catch (MissingArgumentException e) {
					System.err.println("The option needs an argument");
					error = true;
				} catch (MissingOptionException e) {
					System.err.println("The command needs required options");
					error = true;
				}
				if(error){
					HelpFormatter formatter2 = new HelpFormatter();
					formatter2.printHelp("otap -delete_program", subOptions);
				}					
				
			}
		} catch (MissingOptionException e) {
			// Reached when the first token is not a command name or no arguments were given; each
			// sub-option parse catches its own MissingOptionException.
			System.err.println("You have to specify one command");
			HelpFormatter formatter = new HelpFormatter();
			formatter.printHelp("otap", options);
		} catch (UnrecognizedOptionException e) {
			// Also reached from a sub-parse, since the branches do not catch
			// UnrecognizedOptionException. An unknown sub-option therefore prints the top-level
			// help, not the command's.
			System.err.println("Invalid option");
			HelpFormatter formatter = new HelpFormatter();
			formatter.printHelp("otap", options);
		} catch (ParseException e) {
			// Any other ParseException from either parse ends here with a stack trace and no help
			// text.
			System.err.println("Error parsing arguments");
			e.printStackTrace();
		}

		// Silence any further error output
		System.setErr(new PrintStream(new OutputStream() {
		    // write ignores every byte, so the replacement stream accepts output and shows none.
		    @Override
		    public void write(int b) {
		    }	       
		}));		
	}
	
	/**
	 * Prints the Build-Version attribute from the first META-INF/MANIFEST.MF the class loader
	 * returns. An IOException is ignored and nothing is printed.
	 */
	private void version() {
		try {
			Enumeration<URL> resources = getClass().getClassLoader().getResources("META-INF/MANIFEST.MF");
			Manifest manifest = new Manifest(resources.nextElement().openStream());
			Attributes attrs = manifest.getMainAttributes();
			System.out.println("\u00A9 Tesvo - Program version: " +attrs.getValue("Build-Version"));
		} catch (IOException e) {
		} 
	}
	
	// Comandos
	
	static void read_nodes_firmware(int mac[], int msTimeout){	
		// Every action first loads xbee.conf and configures comandos; any result other than 0
		// skips the scan.
		if(read_xbee_setup(false) == 0){
			// Wall-clock scan time. The nanosecond difference is divided by 1000000000 in integer
			// arithmetic, so 2.7 s prints as 2s.
			long start = System.nanoTime();
			Vector<NodeInfo> listado = comandos.readFirmwareID(mac, msTimeout);
			long end = System.nanoTime();
			System.out.println(" \n----------------------------------------------------------------");
			System.out.println("Total Nodes: "+ listado.size()+" - Time elapsed: "+(end-start)/1000000000+"s");
			int x=0;
			for(NodeInfo node: listado){	
				// The index is padded to 3 columns. The PID's first 7 characters are shown with
				// the '*' padding turned back into spaces.
				System.out.println(String.format("%1$-3s",x)+" - Node "+node.getMAC()+" - "+node.getID()+" - "+node.getPID().substring(0, 7).replace('*', ' ')+" - READY");
				x++;
			}
			System.out.println("----------------------------------------------------------------");
			
			comandos.close();
		}
	}
	
	static void read_boot_list(int[] mac){	
		if(read_xbee_setup(false) == 0){
			Vector<NodeInfo> listado = comandos.readBootList(mac);
					System.out.println(" \n---------------------------------------------");
					System.out.print("Bootlist Node ");
					// Echoes the queried MAC as 16 lowercase hex digits, two per value.
					for(int i=0; i<8; i++)
						System.out.print(String.format("%02x", mac[i]));
					System.out.println(" - length: "+ listado.size());
					int x=0;
					for(NodeInfo node: listado){
						System.out.print(String.format("%1$-3s",x)+" - PID:");
						System.out.print(String.format("%1$-8s", node.getPID().substring(0, 7)));
						// The date string is sliced by fixed positions: 0-3 year, 4-5 month, 6-7
						// day, 8-9 hour, 10-11 minute. It therefore needs at least 12 characters,
						// the same layout as the yyyyMMddHHmm pattern used when sending.
						System.out.print(" - Date:"+node.getDate().substring(0,4));
						System.out.print("/"+node.getDate().substring(4,6));
						System.out.print("/"+node.getDate().substring(6,8));
						System.out.print(" "+node.getDate().substring(8,10));
						System.out.println(":"+node.getDate().substring(10,12));
						x++;
					}		
					System.out.println("---------------------------------------------"); 
			
			comandos.close();
		}
	}	
	
	/**
	 * Sends the start command with the already padded 32-character id to one address.
	 */
	static void start_firmware(int mac[], String id){ 
		if(read_xbee_setup(false) == 0){
		    comandos.startWaspmoteWithFirmware(mac, id);
			comandos.close();
		}
	}
	
	/**
	 * broadcast is true only when called from the BROADCAST branch of delete_program.
	 */
	static void delete_firmware(int mac[], String id, boolean broadcast){ 
		if(read_xbee_setup(false) == 0){
		    comandos.deleteProgram(mac, id, broadcast);
			comandos.close();
		}
	}
	
	/**
	 * Full transfer to one address or the broadcast address. It shows the hex summary, configures
	 * the link, loads the image, announces it with sendStart, sends the packets and then the
	 * packet count. finally closes comandos even when a step throws.
	 */
	static void send_firmware(int mac[], String pid, String fileName, boolean isBroadcast, boolean isBinary, int numDeliveries){
		int newChannel = -1;
		String newEncKey = null;
		String newAuthKey = null;
		
		// show_hex_info runs its own setup with onlySettings true before the setup below.
		show_hex_info(fileName);
		
		if(read_xbee_setup(false) == 0){
			try {
				// yyyyMMddHHmm gives the 12-character date sent with sendStart.
				SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmm");	
			
				HexInfo info = comandos.getHexInfo(fileName);
			
				// If loadHexFile returns false nothing is sent, but finally still closes comandos.
				if(comandos.loadHexFile(fileName,isBinary)){	
					// Because of the else-if chain, only one of new_channel, new_enckey and
					// new_authkey takes effect, in that order of priority. The others stay -1 or
					// null when passed to sendStart.
					if(cmd.hasOption("new_channel")){
						// Integer.decode takes decimal or 0x-prefixed hex, so 12 and 0x0C both
						// give 12; a leading 0 means octal, so 012 gives 10.
						newChannel = Integer.decode(cmd.getOptionValue("new_channel"));					
					} else if(cmd.hasOption("new_enckey")) {
						newEncKey = cmd.getOptionValue("new_enckey");
					} else if(cmd.hasOption("new_authkey")){
						newAuthKey = cmd.getOptionValue("new_authkey");	
					}
					//preparing node to accept firmware
					comandos.sendStart(mac, String.format("%1$-32s", pid).replace(' ','*'), format.format(info.getDate()), newChannel, newEncKey, newAuthKey, isBroadcast);				

					// Set to change channel or encryption key if is enabled
					if(cmd.hasOption("new_channel")){
						// Applied after sendStart and before sendFirmware, and undone by the
						// matching restore call once the count has been sent. The same option
						// chosen above picks which setter and restore run.
						comandos.setNewChannel(newChannel);
					} else if(cmd.hasOption("new_enckey")) {
						comandos.setNewEncKey(newEncKey);
					} else if(cmd.hasOption("new_authkey")){
						comandos.setNewAuthKey(newAuthKey);	
					}
			
					// sendFirmware returns the packet count, which sendNumberLines then reports to
					// the same address.
					int cant = comandos.sendFirmware(mac, isBroadcast, numDeliveries);

					comandos.sendNumberLines(mac, cant, isBroadcast);			

					// restore channel
					if(cmd.hasOption("new_channel")){
						comandos.restoreChannel();
					} else if(cmd.hasOption("new_enckey")) {
						comandos.restoreEncKey();
					} else if(cmd.hasOption("new_authkey")){
						comandos.restoreAuthKey();	
					}
				}					
			} finally {
				comandos.close();
			}
		}
	}
	
	/**
	 * Several addresses share one transfer. Each node gets its own sendStart, the image is sent
	 * once to the broadcast address, then each node gets the packet count; finally closes
	 * comandos.
	 */
	static void send_firmware_multicast(int mac[][], String pid, String fileName, boolean isBroadcast, boolean isBinary, int numDeliveries){
		int newChannel = -1;
		String newEncKey = null;
		String newAuthKey = null;
		
		show_hex_info(fileName);
		
		if(read_xbee_setup(false) == 0){
			try {
				SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmm");	
			
				HexInfo info = comandos.getHexInfo(fileName);
			
				if(comandos.loadHexFile(fileName,isBinary)){		
					if(cmd.hasOption("new_channel")){
						newChannel = Integer.decode(cmd.getOptionValue("new_channel"));					
					} else if(cmd.hasOption("new_enckey")) {
						newEncKey = cmd.getOptionValue("new_enckey");
					} else if(cmd.hasOption("new_authkey")){
						newAuthKey = cmd.getOptionValue("new_authkey");	
					}	
				
					//preparing node to accept firmware
					for(int j = 0; j<mac.length; j++){
						// isBroadcast is false when called from the MULTICAST branch, so each
						// start goes to its own node.
						comandos.sendStart(mac[j], String.format("%1$-32s", pid).replace(' ','*'), format.format(info.getDate()), newChannel, newEncKey, newAuthKey, isBroadcast);
					}
				
					int BDmac[] = new int[] {0x00,0x00,0x00,0x00,0x00,0x00,0xFF,0xFF};				

					// Set to change channel or encryption key if is enabled
					if(cmd.hasOption("new_channel")){
						comandos.setNewChannel(newChannel);
					} else if(cmd.hasOption("new_enckey")) {
						comandos.setNewEncKey(newEncKey);
					} else if(cmd.hasOption("new_authkey")){
						comandos.setNewAuthKey(newAuthKey);	
					}
				
					try {
						// One-second pause between the settings switch and the broadcast transfer.
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				
					// Sent once with the broadcast flag set whatever isBroadcast holds. cant is
					// the packet count of that single transfer, reported to every node below.
					int cant = comandos.sendFirmware(BDmac, true, numDeliveries);

					// Send to each waspmote the number of packets
					for(int j = 0; j<mac.length; j++){
						comandos.sendNumberLines(mac[j], cant, isBroadcast);
					}

					// restore channel
					if(cmd.hasOption("new_channel")){
						comandos.restoreChannel();
					} else if(cmd.hasOption("new_enckey")) {
						comandos.restoreEncKey();
					} else if(cmd.hasOption("new_authkey")){
						comandos.restoreAuthKey();	
					}
				}					
			} finally {
				comandos.close();
			}
		}
	}	
    
    static void reset_waspmote(int mac[]){ 
		// Prints a blank line first, then runs the setup, reset and close sequence for this one
		// address.
		System.out.print("\n");
		if(read_xbee_setup(false) == 0){
			comandos.reset(mac);
			comandos.close();
		}
	}
    
    static void resetPRO_waspmote(int mac[], int time){ 
		System.out.print("\n");
		if(read_xbee_setup(false) == 0){
			// time is the millisecond value from --time, passed on unchanged.
			comandos.resetPRO(mac,time);
			comandos.close();
		}
	}
	
	/**
	 * Prints name, date, size, packet count and estimated time of a hex file, running setup with
	 * onlySettings true. A missing file only prints a message, and this method does not call
	 * close.
	 */
	static void show_hex_info(String fileName){		
		File f = new File(fileName);
		if(f.exists()){
			if(read_xbee_setup(true) == 0){
				HexInfo info = comandos.getHexInfo(fileName);
				System.out.println("\n------------------------------------------------------");
				System.out.println("Name: \t\t\t"+info.getName());
				System.out.println("Date: \t\t\t"+info.getDate());						
				System.out.println("Size: \t\t\t"+info.getSize()+" bytes");	
				System.out.println("Packets to send: \t"+info.getNumPackets());	
				// #.## keeps at most two decimals, so 3.14159 prints as 3.14 and 4.0 as 4.
				DecimalFormat df = new DecimalFormat("#.##");
				System.out.println("Estimated time: \t"+df.format(info.getEstimatedSeconds())+" seconds");	
				System.out.println("------------------------------------------------------");
			}
		}
		else{
			System.err.println("File doesn't exists");
		}
	}	
	
	/**
	 * Reads xbee.conf from the working directory, checks every required key and reports all
	 * problems in one pass. It returns -1 if any check failed, otherwise the result of
	 * comandos.xbee_setup. The optional keys discardedDataFile and WaspmoteVersion are applied to
	 * comandos even when a required key fails.
	 */
	static int read_xbee_setup(boolean onlySettings){
		String file = "xbee.conf";
		Properties properties = new Properties();
		int error = 0;
		
		try (FileInputStream in = new FileInputStream(file)) {
			properties.load(in);
		} catch (IOException e) {
			// A missing or unreadable file is only printed. The properties then stay empty, so
			// each required key below is reported as not defined.
			e.printStackTrace();
		}
		
		String puerto = properties.getProperty("port");
		if (puerto == null) {
			System.err.println("port parameter is not defined in "+file+" file.");
			// error is only ever set to -1, and later checks keep running, so one call reports
			// every bad key.
			error = -1;
		}else if (puerto.equals("")) {
			System.err.println("port cannot be empty");
			error = -1;
		} 
		
		String auth_key = properties.getProperty("auth_key");
		if (auth_key == null) {
			System.err.println("auth_key parameter is not defined in "+file+" file.");
			error = -1;
		}else if (auth_key.equals("")) {
			System.err.println("auth_key cannot be empty");
			error = -1;
		}else if (auth_key.length() != 8) {
			System.err.println("auth_key must be 8 bytes on length");
			error = -1;
		}
		
		String panID = properties.getProperty("panID");
		long pan_ID = 0x00;
		if (panID == null) {
			System.err.println("panID parameter is not defined in "+file+" file.");
			error = -1;
		}else{
			try{
				// Long.decode accepts decimal or 0x-prefixed hex, so 0x1234 gives 4660; a negative
				// result is rejected.
				pan_ID = Long.decode(panID);
				if(pan_ID < 0){
					System.err.println("panID must be a value between 0-0xFFFFFFFFFFFFFFFF");
					error = -1;
				} else if(pan_ID > 0xFFFF) {
					pan_ID = Long.decode(panID);
				}
			} catch (NumberFormatException e) {
				System.err.println("panID parameter is not a number");
				error = -1;
			}
		}
		
		String xbeeModel = properties.getProperty("xbeeModel");
		// Model names map to the Commands mode codes passed to xbee_setup. Any other name,
		// including different case, is an error.
		int xbee_model = -1;
		if (xbeeModel == null) {
			System.err.println("xbeeModel parameter is not defined in "+file+" file.");
			error = -1;
		}else if (xbeeModel.equals("802.15.4")) {
			xbee_model = Commands._802_15_4;
		}else if (xbeeModel.equals("ZB")) {
			xbee_model = Commands._ZB;
		}else if (xbeeModel.equals("DM")) {
			xbee_model = Commands._DM;
		}else if (xbeeModel.equals("868")) {
			xbee_model = Commands._868;
		}else if (xbeeModel.equals("900")) {
			xbee_model = Commands._900;
		}else{
			System.err.println("xbeeModel is not a valid value: 802.15.4,ZB,DM,868,900");
			error = -1;
		}
		
		String channel = properties.getProperty("channel");
		int channel_num = -1;
		if (channel == null) {
			System.err.println("channel parameter is not defined in "+file+" file.");
			error = -1;
		}else{
			try{
			// Integer.decode again. The accepted range 0x0B-0x1A is 11 to 26 in decimal, so 0x0C
			// or 12 pass and 0x1B fails.
			channel_num = Integer.decode(channel);
			if(channel_num < 0x0B || channel_num > 0x1A){
				System.err.println("channel must be a value between 0x0B-0x1A");
				error = -1;
			}
			} catch (NumberFormatException e) {
				System.err.println("channel parameter is not a number");
				error = -1;
			}
		}
		
		String encryption = properties.getProperty("encryption");
		boolean encryption_enabled = false;
		if (encryption == null) {
			System.err.println("encryption parameter is not defined in "+file+" file.");
			error = -1;
		}else if(encryption.equals("on")){
			encryption_enabled = true;	
		}else if(encryption.equals("off")){
			encryption_enabled = false;
		}else{
			System.err.println("encryption parameter must be 'on' or 'off'");
			error = -1;
		}
		
		String encryptionKey = properties.getProperty("encryptionKey");
		if (encryptionKey == null) {
			System.err.println("encryptionKey parameter is not defined in "+file+" file.");
			error = -1;
		}else if (encryptionKey.equals("")) {
			System.err.println("encryptionKey cannot be empty");
			error = -1;
		}else if (encryptionKey.length() != 16) {
			System.err.println("encryptionKey must be 16 bytes on length");
			error = -1;
		}
		
		String discardedDataFile = properties.getProperty("discardedDataFile");
		if (discardedDataFile != null) {
			// Set whenever the key is present, before the error check decides whether setup runs.
			comandos.setDiscardedDataFile(discardedDataFile);
		}
		
		String verWasp = properties.getProperty("WaspmoteVersion");
		if (verWasp != null) {
			// Parsed with Integer.valueOf, so only a decimal value is read.
			comandos.setVerWasp(Integer.valueOf(verWasp));
		}
		
		// comandos is configured only when every check passed; every caller treats a return of 0
		// as ready.
		if(error == 0)
			return comandos.xbee_setup(auth_key, pan_ID, xbee_model, channel_num, encryption_enabled, encryptionKey, puerto, onlySettings);
		else
			return error;
	}
}
