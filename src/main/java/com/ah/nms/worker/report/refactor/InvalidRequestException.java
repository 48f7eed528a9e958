/*
 * Unchecked exception carrying a Response; FilterPart rethrows it when a condition class's
 * constructor throws it, instead of logging and skipping that condition.
 */
package com.ah.nms.worker.report.refactor;

import com.ah.common.async.Response;

public class InvalidRequestException extends RuntimeException {
    private static final long serialVersionUID = -8117320436841333884L;

    Response invalidObject;

    public InvalidRequestException(Response object){
        this.invalidObject = object;
    }

    public Response getInvalidObject() {
        return invalidObject;
    }

    public void setInvalidObject(Response invalidObject) {
        this.invalidObject = invalidObject;
    }
}
