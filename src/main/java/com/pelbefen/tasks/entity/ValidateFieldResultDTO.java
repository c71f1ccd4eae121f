/*
 * Holds the result of validating a field, with each field tagged by its SOAP element name through
 * @SoapField and marked @SoapDeserialize. Before any value is set, the initializers give empty id
 * and error lists, success false and a null detail group.
 */
package com.pelbefen.tasks.entity;

import com.pelbefen.parser.mapper.SoapDeserialize;
import com.pelbefen.parser.mapper.SoapField;

import java.util.ArrayList;
import java.util.List;

public class ValidateFieldResultDTO {
    @SoapField("TaskId")
    @SoapDeserialize
    public List<ServerId> taskId = new ArrayList<>();

    @SoapField("TaskDetailId")
    @SoapDeserialize
    public List<ServerId> taskDetailId = new ArrayList<>();

    @SoapField("Success")
    @SoapDeserialize
    public Boolean success = false;

    @SoapField("Detail")
    @SoapDeserialize
    public DisplayDataGroup detail = null;

    @SoapField("Errors")
    @SoapDeserialize
    public List<String> errors = new ArrayList<>();
}
