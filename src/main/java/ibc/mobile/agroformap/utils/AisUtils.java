/*
 * Decodes raw AIS numbers for display. Coordinates are treated as signed two's-complement integers
 * scaled by 600000 (ten-thousandths of a minute, as the final division shows), and rate-of-turn
 * codes are turned into text. Both coordinate overloads rebuild a negative value in degrees only
 * when the sign bit of the scaled value is set; otherwise they return the input unchanged.
 */
package ibc.mobile.agroformap.utils;

public class AisUtils {

	public static Double getAISCoordinate(double coor, int bts) {
		Double completeCoordinate = 0.0;
		String binary = Integer.toBinaryString(Double.valueOf(600000 * coor).intValue());
		// The scaled value is read as a bts-bit two's-complement field only when its binary form
		// is exactly bts long, that is, when its top bit is set. For example, bts 4 and scaled 12
		// ('1100') inverts '100' to '011', adds 1 and negates to -4, then divides by 600000.
		if (binary.length() == bts) {
			String positiveNegative = binary.substring(0, 1);
			String modulus = binary.substring(1);

			if (positiveNegative.equals("1")) {
				// calculate the complement...
				char[] binaryChars = modulus.toCharArray();
				for (int index = 0; index < binaryChars.length; index++) {
					char i = binaryChars[index];
					if (i == '0')
						binaryChars[index] = '1';
					else if (i == '1') {
						binaryChars[index] = '0';
					}
				}
				String reversedModulus = new String(binaryChars);
				int longNum = -(Integer.parseInt(reversedModulus, 2) + Integer.parseInt("1", 2));
				completeCoordinate = (longNum / 10000.0) / 60.0;
			} else if (positiveNegative.equals("0")) {
				completeCoordinate = coor;
			}
		} else {
			completeCoordinate = coor;
		}
		return completeCoordinate;
	}

	public static Double getAISCoordinate(double coor) {
		Double completeCoordinate = 0.0;
		// toBinaryString drops leading zeros, so the string is padded to the int's 32 bits: its
		// first bit is then the sign, '1' only for a negative value.
		String binary = String.format("%32s", Integer.toBinaryString(Double.valueOf(600000 * coor).intValue())).replace(' ', '0');
		String positiveNegative = binary.substring(0, 1);
		String modulus = binary.substring(1);

		if (positiveNegative.equals("1")) {
			// calculate the complement...
			char[] binaryChars = modulus.toCharArray();
			for (int index = 0; index < binaryChars.length; index++) {
				char i = binaryChars[index];
				if (i == '0')
					binaryChars[index] = '1';
				else if (i == '1') {
					binaryChars[index] = '0';
				}
			}
			String reversedModulus = new String(binaryChars);
			int longNum = -(Integer.parseInt(reversedModulus, 2) + Integer.parseInt("1", 2));
			completeCoordinate = (longNum / 10000.0) / 60.0;
		} else if (positiveNegative.equals("0")) {
			completeCoordinate = coor;
		}
		return completeCoordinate;
	}
	
	public static String getDecodedRot(double rot) {
		String rotR;
		// 0 returns "0", and the codes 128, 127 and -127 return an empty string. Any other code is
		// divided by 4.733 and squared with its sign kept: 10 gives 4.46, shown as "4", and -20
		// gives -17.86, shown as "-18".
		if (rot == 0.0) {
			rotR = Integer.toString((int) rot);
		} else if (rot == 128.0 || rot == -127.0 || rot == 127.0) {
			rotR = "";
		} else {
			double rotF = Math.pow((rot / 4.733), 2);
			if (rot < 0.0) {
				rotF = -rotF;
			}
			rotR = Integer.toString((int) (Math.round(rotF)));
		}
		return rotR;
	}
}
