/*
 * Holds a value list for one field, tagged for SOAP mapping, with an empty field name and an empty
 * item list as the starting values.
 */
package com.pelbefen.tasks.entity;

import com.pelbefen.parser.mapper.SoapDeserialize;
import com.pelbefen.parser.mapper.SoapField;

import java.util.ArrayList;
import java.util.List;

public class ValueListResultDTO {
    @SoapField("Field")
    @SoapDeserialize
    public String field = "";

    @SoapField("Items")
    @SoapDeserialize
    public List<LegalValueDTO> items = new ArrayList<>();
}
