/*
 * Carries one value to be synchronized, tagged by syncType. The hundreds band of syncType selects
 * which value field is meaningful: below 100 int, 100–199 double, 200–299 string, 300–399
 * high-score list. The offset within a band names how values merge (accumulating, latest,
 * highest). The is*Type predicates test only the band.
 */
package com.ixmedex.doodlejumpandroid;

public class SyncVariant
{
    public int syncType =  0;

    public static final int SYNC_INT_ACCUMULATING = 0;
    public static final int SYNC_INT_LATEST = 1;
    public static final int SYNC_INT_HIGHEST = 2;

    public static final int SYNC_DOUBLE_ACCUMULATING = 100;

    public static final int SYNC_STRING_LATEST = 200;

    public static final int SYNC_INT_HIGHSCORE_LIST = 300;

    public int valueAsInt = 0;
    public String valueAsString = null;
    public HighScoreEntry[] valueAsHighScoreList = null;

    public static class HighScoreEntry
    {
        public String name = "";
        public int score = 0;
        public String date = "";
        public int theme = 0;

        /**
         * XORs the name hash, the date hash and the score, treating a null name or date as 0;
         * theme is left out. Example: null name and date with score 500 gives 500.
         */
        public int getHashCode()
        {
            int nameHash = 0; 
            int theDateHash = 0;
            if(name != null)
            {
                nameHash = name.hashCode();
            }
            
            if(date != null)
            {
                theDateHash = date.hashCode();
            }
            
            return (nameHash ^ theDateHash ^ score);
        }
    };

    public boolean isIntType()
    {
        // Any value under 100, negatives included, counts as int; values of 400 or more match no
        // predicate.
        return (syncType < 100 ? true : false);
    }

    public boolean isDoubleType()
    {
        return (syncType >= 100 && syncType < 200 ? true : false);
    }

    public boolean isStringType()
    {
        return (syncType >= 200 && syncType < 300 ? true : false);
    }

    public boolean isHighScoreListType()
    {
        return (syncType >= 300 && syncType < 400 ? true : false);
    }

    public double valueAsDouble = 0.0;
}
