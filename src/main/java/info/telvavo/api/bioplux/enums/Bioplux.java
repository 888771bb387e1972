/*
 * Builds the raw byte packet for each device operation: every constant overrides getCommand, reads
 * the fields it needs from CommandArguments and wraps the resulting bytes in CommandProperties.
 * The first byte selects a command group and the second, where present, the operation within it.
 * Multi-byte numbers are written big-endian by ByteBuffer and then copied in reverse index order,
 * so they reach the packet least-significant byte first; many fields keep only their low two or
 * four bytes. START and ADD_SCHEDULE share a layout of a 21-byte header followed by one 8-byte
 * block per source, with getResolutionBits packing the sample resolution into each block.
 */
package info.telvavo.api.bioplux.enums;

import info.telvavo.api.CommandArguments;
import info.telvavo.api.CommandProperties;
import info.telvavo.api.bioplux.utils.Source;
import info.telvavo.api.interfaces.DeviceCommands;

import java.nio.ByteBuffer;
import java.util.List;

/**
 * List of commands provided by Bioplux devices. Each constant builds the command packet for the requested operation.
 * 
 */
public enum Bioplux implements DeviceCommands<CommandProperties> {
	//@formatter:off
	START(){
		@Override
		public CommandProperties getCommand(CommandArguments commandArguments) {
			// Float bytes are taken as indices 3 to 0, so the base frequency lands little-endian
			// at header offsets 16-19.
			byte[] baseFreqArray = ByteBuffer.allocate(Float.BYTES).putFloat(commandArguments.getBaseFreq()).array();
			List<Source> sourceList = commandArguments.getSources();
			// The sensor count is stored as one header byte and also sizes the per-source area.
			byte nrSensors = (byte) sourceList.size();

			// Space after the 21-byte header is 8 bytes per source plus one trailing byte; two
			// sources give 17, so the packet is 38 bytes.
			final int ARGS_LENGTH = nrSensors * 8 + 1;
			// Header is command 8, sub-command 1, then fourteen zero bytes where ADD_SCHEDULE puts
			// its timing fields, then base frequency and sensor count.
			final byte[] ARGS = { 8, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, baseFreqArray[3], baseFreqArray[2], baseFreqArray[1], baseFreqArray[0], nrSensors };

			// Per-source blocks start right after the header, at index 21.
			int offset = 21;
			byte[] commandProps = new byte[ARGS.length + ARGS_LENGTH];

			System.arraycopy(ARGS, 0, commandProps, 0, ARGS.length);
			for (Source source : sourceList) {
				// Only the low 16 bits of the divisor are sent, least-significant byte first; a
				// divisor of 0x0102 gives bytes 0x02, 0x01.
				byte[] freqDivisorArray = ByteBuffer.allocate(4).putInt(source.getFreqDivisor()).array();
		
				
				byte[] subArray_command = new byte[8];	
				// The top two bits hold the resolution code and the low six bits the port; 16-bit
				// resolution on port 3 gives (2<<6)|3 = 0x83.
				subArray_command[0] = (byte) ((getResolutionBits(source.getnBits()) << 6) | (source.getPort() & 0x3f));
				subArray_command[1] = freqDivisorArray[3];
				subArray_command[2] = freqDivisorArray[2];
				subArray_command[3] = source.getChannelMask();
				// Bytes 4-7 of each source block are sent as zero.
				subArray_command[4] = 0;
				subArray_command[5] = 0;
				subArray_command[6] = 0;
				subArray_command[7] = 0;

				System.arraycopy(subArray_command, 0, commandProps, offset, subArray_command.length);
				offset += subArray_command.length;
			}
			// The packet ends with a zero byte after the last source block.
			commandProps[commandProps.length - 1] = 0;

			return new CommandProperties(commandProps);
		}
	},
	ADD_SCHEDULE(){
		@Override
		public CommandProperties getCommand(CommandArguments commandArguments) {
			// Start time, duration and repeat period keep only their low 32 bits, and the repeat
			// count only its low 16 bits, each written least-significant byte first.
			byte[] startTimeArray = ByteBuffer.allocate(Long.BYTES).putLong(commandArguments.getStartTime()).array();	
			byte[] durationTimeArray = ByteBuffer.allocate(Long.BYTES).putLong(commandArguments.getDuration()).array();	
			byte[] nRepeatsArray = ByteBuffer.allocate(Integer.BYTES).putInt(commandArguments.getNRepeats()).array();
			byte[] repeatPeriodArray = ByteBuffer.allocate(Long.BYTES).putLong(commandArguments.getRepeatPeriod()).array();
			byte[] baseFreqArray = ByteBuffer.allocate(Float.BYTES).putFloat(commandArguments.getBaseFreq()).array();
			List<Source> sourceList = commandArguments.getSources();
			byte nrSensors = (byte) sourceList.size();

			final int ARGS_LENGTH = nrSensors * 8 + 1;
			// Same 21-byte header as START, but with command group 7, sub-command 1 and the timing
			// fields filling offsets 2-15.
			final byte[] ARGS = { 7, 1, startTimeArray[7], startTimeArray[6], startTimeArray[5], startTimeArray[4], durationTimeArray[7], durationTimeArray[6], durationTimeArray[5], durationTimeArray[4],
					nRepeatsArray[3], nRepeatsArray[2], repeatPeriodArray[7], repeatPeriodArray[6], repeatPeriodArray[5], repeatPeriodArray[4], baseFreqArray[3], baseFreqArray[2], baseFreqArray[1], baseFreqArray[0], nrSensors };

			int offset = 21;
			byte[] commandProps = new byte[ARGS.length + ARGS_LENGTH];

			System.arraycopy(ARGS, 0, commandProps, 0, ARGS.length);
			// Source blocks are built exactly as in START, so any change to the block format must
			// be made in both constants.
			for (Source source : sourceList) {
				byte[] freqDivisorArray = ByteBuffer.allocate(4).putInt(source.getFreqDivisor()).array();
		
				
				byte[] subArray_command = new byte[8];
				subArray_command[0] = (byte) ((getResolutionBits(source.getnBits()) << 6) | (source.getPort() & 0x3f));
				subArray_command[1] = freqDivisorArray[3];
				subArray_command[2] = freqDivisorArray[2];
				subArray_command[3] = source.getChannelMask();
				subArray_command[4] = 0;
				subArray_command[5] = 0;
				subArray_command[6] = 0;
				subArray_command[7] = 0;

				System.arraycopy(subArray_command, 0, commandProps, offset, subArray_command.length);
				offset += subArray_command.length;
			}
			commandProps[commandProps.length - 1] = 0;

			return new CommandProperties(commandProps);
		}
	},
	GET_SCHEDULES(){
		@Override
		public CommandProperties getCommand(CommandArguments commandArguments) {
			// Fixed packets like this one ignore commandArguments entirely.
			return new CommandProperties(new byte[] { 7, 2 });
		}
	},
	DEL_SCHEDULE(){
		@Override
		public CommandProperties getCommand(CommandArguments commandArguments) {
			// A schedule is identified by its start time, sent as its low 32 bits,
			// least-significant byte first.
			byte[] array = ByteBuffer.allocate(8).putLong(commandArguments.getStartTime()).array();
			byte[] commandProps = { 7, 0x4, array[7], array[6], array[5], array[4] };
			return new CommandProperties(commandProps);
		}
	},
	DEL_ALL_SCHEDULES(){
		@Override
		public CommandProperties getCommand(CommandArguments commandArguments) {
			return new CommandProperties(new byte[] { 7, 3 });
		}
	},
	END(){
		@Override
		public CommandProperties getCommand(CommandArguments commandArguments) {
			// The second byte is a flag: 1 when isStreamingStop is true, otherwise 0.
			byte[] commandProps = { 9,
									commandArguments.isStreamingStop() ? (byte) 1 : (byte) 0};
			return new CommandProperties(commandProps);
		}
	},
	DESCRIPTION(){
		@Override
		public CommandProperties getCommand(CommandArguments commandArguments) {
			return new CommandProperties(new byte[] { 3, 2 });
		}
	},
	GET_SENSORS(){
		@Override
		public CommandProperties getCommand(CommandArguments commandArguments) {
			return new CommandProperties(new byte[] { 3, 5 });
		}
	},
	BATTERY(){
		@Override
		public CommandProperties getCommand(CommandArguments commandArguments) {
			return new CommandProperties(new byte[] { 3, 4 });
		}
	},
	VERSION(){
		@Override
		public CommandProperties getCommand(CommandArguments commandArguments) {
			return new CommandProperties(new byte[] { 3, 1 });
		}
	},
	GET_UID(){
		@Override
		public CommandProperties getCommand(CommandArguments commandArguments) {
			return new CommandProperties(new byte[] { 3, 0x3 });
		}
	},
	GET_BIOBRUX_STATE(){
		@Override
		public CommandProperties getCommand(CommandArguments commandArguments) {
			return new CommandProperties(new byte[] { 3, 6 });
		}
	},
	RESET(){
		@Override
		public CommandProperties getCommand(CommandArguments commandArguments) {
			return new CommandProperties(new byte[] { 10 });
		}
	},
	GET_TIME(){
		@Override
		public CommandProperties getCommand(CommandArguments commandArguments) {
			return new CommandProperties(new byte[] { 2, 3 });
		}
	},
	SET_TIME(){
		@Override
		public CommandProperties getCommand(CommandArguments commandArguments) {
			// Only the low 32 bits of the time value are sent, least-significant byte first.
			byte[] array = ByteBuffer.allocate(8).putLong(commandArguments.getTime()).array();
			byte[] commandProps = { 2, 4,array[7], array[6], array[5], array[4] };
			return new CommandProperties(commandProps);
		}
	},
	READ_MEMORY(){
		@Override
		public CommandProperties getCommand(CommandArguments commandArguments) {
			return new CommandProperties(new byte[] { 13, 7 });
		}
	},
	GET_SD_SIZE(){
		@Override
		public CommandProperties getCommand(CommandArguments commandArguments) {
			return new CommandProperties(new byte[] { 13, 3 });
		}
	},
	READ_BLOCKS(){
		@Override
		public CommandProperties getCommand(CommandArguments commandArguments) {
            byte[] startAddressArray = ByteBuffer.allocate(4).putInt(commandArguments.getStartBlockAddress()).array();
            byte[] nBlocksArray = ByteBuffer.allocate(4).putInt(commandArguments.getnBlocksToRead()).array();
			// The start block address is sent as four little-endian bytes, and the block count as
			// its low 16 bits.
			byte[] commandProps = { 13, 0x1, startAddressArray[3], startAddressArray[2], startAddressArray[1], startAddressArray[0],nBlocksArray[3], nBlocksArray[2] };
			return new CommandProperties(commandProps);
		}
	},
    READ_HEADER_BLOCK(){
        @Override
        public CommandProperties getCommand(CommandArguments commandArguments) {
            byte[] startAddressArray = ByteBuffer.allocate(4).putInt(commandArguments.getStartBlockAddress()).array();
            // The block count is fixed at 1, giving count bytes 0x01, 0x00.
            byte[] nBlocksArray = ByteBuffer.allocate(4).putInt(1).array();
            byte[] commandProps = { 13, 0x1, startAddressArray[3], startAddressArray[2], startAddressArray[1], startAddressArray[0],nBlocksArray[3], nBlocksArray[2] };
            return new CommandProperties(commandProps);
        }
    },
	ERASE_BLOCKS(){
		@Override
		public CommandProperties getCommand(CommandArguments commandArguments) {
            byte[] startAddressArray = ByteBuffer.allocate(4).putInt(commandArguments.getStartBlockAddress()).array();
            byte[] endAddressArray = ByteBuffer.allocate(4).putInt(commandArguments.getEndBlockAddress()).array();
			// Start and end block addresses each go out as four little-endian bytes, making a
			// 10-byte packet.
			byte[] commandProps = { 13, 0x2, startAddressArray[3],startAddressArray[2],startAddressArray[1],startAddressArray[0],endAddressArray[3],endAddressArray[2],endAddressArray[1],endAddressArray[0] };
			return new CommandProperties(commandProps);
		}
	},
	READ_SD_CARD(){
		@Override
		public CommandProperties getCommand(CommandArguments commandArguments) {
			return new CommandProperties(new byte[] { 13, 6 });
		}
	},
	GET_SD_CARD_SESSIONS(){
		@Override
		public CommandProperties getCommand(CommandArguments commandArguments) {
			return new CommandProperties(new byte[] { 13, 5 });
		}
	},
	DEL_SD_CARD_SESSION(){
		@Override
		public CommandProperties getCommand(CommandArguments commandArguments) {
			// The session is identified by a time value, sent as its low 32 bits,
			// least-significant byte first.
			byte[] array = ByteBuffer.allocate(8).putLong(commandArguments.getTime()).array();
			byte[] commandProps = { 13, 0x4,array[7], array[6], array[5], array[4] };
			return new CommandProperties(commandProps);
		}
	},
	SET_PARAMETER(){
		@Override
		public CommandProperties getCommand(CommandArguments commandArguments) {
			// Port and parameter address each contribute only their lowest byte.
			byte[] portArray = ByteBuffer.allocate(4).putInt(commandArguments.getPort()).array();
			byte[] paramAddArray = ByteBuffer.allocate(4).putInt(commandArguments.getParamAdd()).array();
			byte[] paramArray = commandArguments.getParamArray();
			int valueLength = paramArray.length;
			byte[] commandProps = { 1,
									0x5,
									portArray[3],
									paramAddArray[3]};
			// With an empty parameter array the packet stays at four bytes; otherwise the value
			// bytes are appended unchanged, so two value bytes give a six-byte packet.
			if (valueLength > 0) {
				byte[] newCommand = new byte[commandProps.length+valueLength];
				System.arraycopy(commandProps, 0, newCommand, 0, commandProps.length);
				System.arraycopy(paramArray, 0, newCommand, commandProps.length, paramArray.length);
				commandProps = newCommand;
			}
			return new CommandProperties(commandProps);
		}
	},
	UPDATE(){
		@Override
		public CommandProperties getCommand(CommandArguments commandArguments) {
			return new CommandProperties(new byte[] { 11, 1 });
		}
	},
	PROPERTIES(){
		@Override
		public CommandProperties getCommand(CommandArguments commandArguments) {
			return new CommandProperties(new byte[] { 3, 0 });
		}
	};
	//@formatter:on

	private static byte getResolutionBits(int value) {
		// Maps a bit count to the 2-bit resolution code used in source blocks: 24 gives 1, 16
		// gives 2, 32 gives 3, and any other value, such as 8, gives 0.
		if (value == 16) {
			return (byte) 02;
		} else if (value == 32) {
			return (byte) 03;
		} else if (value == 24) {
			return (byte) 01;
		}
		return (byte) 00;
	}

}
