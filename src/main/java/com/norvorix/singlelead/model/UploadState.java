/*
 * Lists the five values an EcgDataModel.state can take.
 */
package com.norvorix.singlelead.model;

public enum UploadState {
    WAITING, UPLOADING, FINISH, FAIL, EXIST
}
