/*
 * Declares one callback that passes any object, untyped, to whoever implements it.
 */
package com.ixtalix.cloudbdoctor.service;

public interface OnFragmentCallBack {
    
    public void onCallBack(Object object);

}
