package com.dallelor.janoslib.system;

/**
 * Compares the running OS's version (os.version) with the version a feature needs. Versions read
 * as dotted numbers, such as 1.3 or 1.3.2; a "-bN" suffix marks beta build N, which comes before
 * the release of the same number.
 */
public class MinimumVersion
{
    public static boolean atLeast(String feature, String version)
    {
        String osVersion = System.getProperty("os.version", "0");
        boolean atLeast = compare(osVersion, version) >= 0;
        if (!atLeast) {
            System.out.println(feature + " requires version " + version + ", running " + osVersion);
        }
        return atLeast;
    }

    private static int compare(String a, String b)
    {
        String[] numbersA = a.split("-")[0].split("\\.");
        String[] numbersB = b.split("-")[0].split("\\.");
        for (int i = 0; i < Math.max(numbersA.length, numbersB.length); i++) {
            int difference = Integer.compare(number(numbersA, i), number(numbersB, i));
            if (difference != 0) {
                return difference;
            }
        }
        return Integer.compare(beta(a), beta(b));
    }

    private static int number(String[] numbers, int index)
    {
        String digits = (index < numbers.length) ? numbers[index].replaceAll("\\D.*", "") : "";
        return digits.isEmpty() ? 0 : Integer.parseInt(digits);
    }

    /**
     * @return the beta build number, or Integer.MAX_VALUE for a release.
     */
    private static int beta(String version)
    {
        int betaIndex = version.indexOf("-b");
        String digits = (betaIndex < 0) ? "" : version.substring(betaIndex + 2).replaceAll("\\D.*", "");
        return digits.isEmpty() ? Integer.MAX_VALUE : Integer.parseInt(digits);
    }
}
