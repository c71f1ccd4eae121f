/*
 * Rejects weak numeric PINs. isValid turns each character into its digit value, then fails the PIN
 * if all digits are equal, if it runs strictly up or down, if digits repeat too often, or if it is
 * one of the listed PINs.
 */
package unnamed;

import java.util.Arrays;
import java.util.List;

public class PinValidator {
    private static final String[] weakPins = new String[] {"159753", "292513", "789456", "123654"};

    public static boolean isValid(String pin) {
        int pinLength = pin.length();
        int[] pinDigits = new int[pinLength];
        for (int i = 0; i < pin.length(); i++) {
            pinDigits[i] = Character.getNumericValue(pin.charAt(i));
        }
        // A single digit counts as all-equal and is rejected, while an empty PIN passes every
        // check.
        if (allAdjacentEqual(pinDigits, pinLength))
            return false;
        if (isSequential(pinDigits, pinLength))
            return false;
        if (hasRepeatedDigits(pinDigits, pinLength))
            return false;
        if (isListedPin(pin))
            return false;
        return true;
    }

    private static boolean isListedPin(String pin) {
        List<String> pins = Arrays.asList(weakPins);
        return pins.contains(pin);
    }

    private static boolean allAdjacentEqual(int[] pin, int pinLength) {
        int equals = 0;
        for (int i = 1; i < pinLength; i++) {
            if (pin[i - 1] == pin[i]) {
                equals++;
            }
        }
        return (pinLength - 1) == equals;
    }

    private static boolean hasRepeatedDigits(int[] pin, int pinLength) {
        int repeats = 0;
        for (int i = 0; i < pinLength; i++) {
            for (int j = i + 1; j < pinLength; j++) {
                if(pin[i] == pin[j]){
                    repeats++;
                }
            }
        }
        // Counts equal pairs, not distinct repeated digits: "112233" has 3 pairs and fails,
        // "112234" has 2 and passes, and "111" alone gives 3.
        return repeats > 2;
    }

    private static boolean isSequential(int[] pin, int pinLength) {
        int ascUp = 0;
        int ascDown = 0;
        for (int i = 1; i < pinLength; i++) {
            if (pin[i - 1] + 1 == pin[i]) {
                ascUp++;
            }
            if (pin[i - 1] - 1 == pin[i]) {
                ascDown++;
            }
        }
        // Every step must be +1, or every step -1: "123456" and "654321" fail, but "901234" passes
        // because 9 to 0 is not a step.
        return (pinLength - 1) == ascUp || (pinLength - 1) == ascDown;
    }
}
