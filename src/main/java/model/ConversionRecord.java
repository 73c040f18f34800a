/*
 * SugarRecord supplies the row id and the save and load calls; the two String fields are stored as
 * table columns.
 */
package model;

import com.orm.SugarRecord;

/**
 * One chat conversion, stored by SugarORM with the day it was made ("dd-MMM-yyyy").
 */
public class ConversionRecord extends SugarRecord {
    private String conversionId;
    private String date;

    /**
     * SugarORM builds loaded records through a public no-argument constructor, so this one must
     * remain.
     */
    public ConversionRecord() {
    }

    public String getConversionId() {
        return conversionId;
    }
}
