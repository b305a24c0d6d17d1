/*
 * Holder that Gson fills from a server's JSON error body; field names match the JSON keys, and
 * VolleyFunction reads only the description.
 */
package com.ixsalin.clinisys.dispensation.helper;

public class ResponseBody {
    /**
     * Fields start as empty strings, so a key absent from the JSON leaves "" rather than null.
     */
    private String CONFLICT = "";
    private String description = "";
    private String fieldErrors = "";

    @Override
    public String toString() {
        return "ResponseBody{" +
                "CONFLICT='" + CONFLICT + '\'' +
                ", description='" + description + '\'' +
                ", fieldErrors='" + fieldErrors + '\'' +
                '}';
    }

    public String getCONFLICT() {
        return CONFLICT;
    }

    public void setCONFLICT(String CONFLICT) {
        this.CONFLICT = CONFLICT;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getFieldErrors() {
        return fieldErrors;
    }

    public void setFieldErrors(String fieldErrors) {
        this.fieldErrors = fieldErrors;
    }
}
