package com.ixvitec.ws.client.ordering;

/**
 *  OrderingServiceCallbackHandler Callback class, Users can extend this class and implement
 *  their own receiveResult and receiveError methods.
 */
public abstract class OrderingServiceCallbackHandler{



    /**
     * Every receiveResult and receiveError method below is an empty default, so errors from an
     * operation whose handler is not overridden are dropped silently. Subclasses can read this
     * field directly.
     */
    protected Object clientData;

    /**
     * User can pass in any object that needs to be accessed once the NonBlocking
     * Web service call is finished and appropriate method of this CallBack is called.
     * @param clientData Object mechanism by which the user can pass in user data
     * that will be available at the time this callback is called.
     */
    public OrderingServiceCallbackHandler(Object clientData){
        // Stored as given; null is allowed.
        this.clientData = clientData;
    }

    /**
     * Please use this constructor if you don't want to set any clientData
     */
    public OrderingServiceCallbackHandler(){
        // Same as passing null to the other constructor.
        this.clientData = null;
    }

    /**
     * Get the client data
     */

     public Object getClientData() {
        // Returns the constructor's object, or null after the no-argument constructor.
        return clientData;
     }

        
           /**
            * auto generated Axis2 call back method for startSupportUploadSession method
            * override this method for handling normal response from startSupportUploadSession operation
            */
           public void receiveResultstartSupportUploadSession(
                    java.lang.String result
                        ) {
           }

          /**
           * auto generated Axis2 Error handler
           * override this method for handling error response from startSupportUploadSession operation
           */
            public void receiveErrorstartSupportUploadSession(java.lang.Exception e) {
            }
                
           /**
            * auto generated Axis2 call back method for ping method
            * override this method for handling normal response from ping operation
            */
           public void receiveResultping(
                    java.lang.String result
                        ) {
           }

          /**
           * auto generated Axis2 Error handler
           * override this method for handling error response from ping operation
           */
            public void receiveErrorping(java.lang.Exception e) {
            }
                
           /**
            * auto generated Axis2 call back method for getProjectString method
            * override this method for handling normal response from getProjectString operation
            */
           public void receiveResultgetProjectString(
                    java.lang.String result
                        ) {
           }

          /**
           * auto generated Axis2 Error handler
           * override this method for handling error response from getProjectString operation
           */
            public void receiveErrorgetProjectString(java.lang.Exception e) {
            }
                
           /**
            * auto generated Axis2 call back method for endViewerUploadSession method
            * override this method for handling normal response from endViewerUploadSession operation
            */
           public void receiveResultendViewerUploadSession(
                    java.lang.String result
                        ) {
           }

          /**
           * auto generated Axis2 Error handler
           * override this method for handling error response from endViewerUploadSession operation
           */
            public void receiveErrorendViewerUploadSession(java.lang.Exception e) {
            }
                
           /**
            * auto generated Axis2 call back method for startUploadSession method
            * override this method for handling normal response from startUploadSession operation
            */
           public void receiveResultstartUploadSession(
                    java.lang.String result
                        ) {
           }

          /**
           * auto generated Axis2 Error handler
           * override this method for handling error response from startUploadSession operation
           */
            public void receiveErrorstartUploadSession(java.lang.Exception e) {
            }
                
           /**
            * auto generated Axis2 call back method for pong method
            * override this method for handling normal response from pong operation
            */
           public void receiveResultpong(
                    java.lang.String result
                        ) {
           }

          /**
           * auto generated Axis2 Error handler
           * override this method for handling error response from pong operation
           */
            public void receiveErrorpong(java.lang.Exception e) {
            }
                
           /**
            * auto generated Axis2 call back method for continueUploadSession method
            * override this method for handling normal response from continueUploadSession operation
            */
           public void receiveResultcontinueUploadSession(
                    java.lang.String result
                        ) {
           }

          /**
           * auto generated Axis2 Error handler
           * override this method for handling error response from continueUploadSession operation
           */
            public void receiveErrorcontinueUploadSession(java.lang.Exception e) {
            }
                
           /**
            * auto generated Axis2 call back method for downloadDATFile method
            * override this method for handling normal response from downloadDATFile operation
            */
           public void receiveResultdownloadDATFile(
                    java.lang.String result
                        ) {
           }

          /**
           * auto generated Axis2 Error handler
           * override this method for handling error response from downloadDATFile operation
           */
            public void receiveErrordownloadDATFile(java.lang.Exception e) {
            }
                
           /**
            * auto generated Axis2 call back method for uploadFile method
            * override this method for handling normal response from uploadFile operation
            */
           public void receiveResultuploadFile(
                    java.lang.String result
                        ) {
           }

          /**
           * auto generated Axis2 Error handler
           * override this method for handling error response from uploadFile operation
           */
            public void receiveErroruploadFile(java.lang.Exception e) {
            }
                
           /**
            * auto generated Axis2 call back method for createOrder method
            * override this method for handling normal response from createOrder operation
            */
           public void receiveResultcreateOrder(
                    java.lang.String result
                        ) {
           }

          /**
           * auto generated Axis2 Error handler
           * override this method for handling error response from createOrder operation
           */
            public void receiveErrorcreateOrder(java.lang.Exception e) {
            }
                
           /**
            * auto generated Axis2 call back method for startViewerUploadSession method
            * override this method for handling normal response from startViewerUploadSession operation
            */
           public void receiveResultstartViewerUploadSession(
                    java.lang.String result
                        ) {
           }

          /**
           * auto generated Axis2 Error handler
           * override this method for handling error response from startViewerUploadSession operation
           */
            public void receiveErrorstartViewerUploadSession(java.lang.Exception e) {
            }
                
           /**
            * auto generated Axis2 call back method for delete method
            * override this method for handling normal response from delete operation
            */
           public void receiveResultdelete(
                    java.lang.String result
                        ) {
           }

          /**
           * auto generated Axis2 Error handler
           * override this method for handling error response from delete operation
           */
            public void receiveErrordelete(java.lang.Exception e) {
            }
                
           /**
            * auto generated Axis2 call back method for startSharingUploadSession method
            * override this method for handling normal response from startSharingUploadSession operation
            */
           public void receiveResultstartSharingUploadSession(
                    java.lang.String result
                        ) {
           }

          /**
           * auto generated Axis2 Error handler
           * override this method for handling error response from startSharingUploadSession operation
           */
            public void receiveErrorstartSharingUploadSession(java.lang.Exception e) {
            }
                
           /**
            * auto generated Axis2 call back method for getCompletedFileNames method
            * override this method for handling normal response from getCompletedFileNames operation
            */
           public void receiveResultgetCompletedFileNames(
                    java.lang.String result
                        ) {
           }

          /**
           * auto generated Axis2 Error handler
           * override this method for handling error response from getCompletedFileNames operation
           */
            public void receiveErrorgetCompletedFileNames(java.lang.Exception e) {
            }
                
           /**
            * auto generated Axis2 call back method for createShoppingCart method
            * override this method for handling normal response from createShoppingCart operation
            */
           public void receiveResultcreateShoppingCart(
                    java.lang.String result
                        ) {
           }

          /**
           * auto generated Axis2 Error handler
           * override this method for handling error response from createShoppingCart operation
           */
            public void receiveErrorcreateShoppingCart(java.lang.Exception e) {
            }
                
           /**
            * auto generated Axis2 call back method for endUploadSession method
            * override this method for handling normal response from endUploadSession operation
            */
           public void receiveResultendUploadSession(
                    java.lang.String result
                        ) {
           }

          /**
           * auto generated Axis2 Error handler
           * override this method for handling error response from endUploadSession operation
           */
            public void receiveErrorendUploadSession(java.lang.Exception e) {
            }
                
           /**
            * auto generated Axis2 call back method for getFormattedDateString method
            * override this method for handling normal response from getFormattedDateString operation
            */
           public void receiveResultgetFormattedDateString(
                    java.lang.String result
                        ) {
           }

          /**
           * auto generated Axis2 Error handler
           * override this method for handling error response from getFormattedDateString operation
           */
            public void receiveErrorgetFormattedDateString(java.lang.Exception e) {
            }
                
           /**
            * auto generated Axis2 call back method for endSupportUploadSession method
            * override this method for handling normal response from endSupportUploadSession operation
            */
           public void receiveResultendSupportUploadSession(
                    java.lang.String result
                        ) {
           }

          /**
           * auto generated Axis2 Error handler
           * override this method for handling error response from endSupportUploadSession operation
           */
            public void receiveErrorendSupportUploadSession(java.lang.Exception e) {
            }
                
           /**
            * auto generated Axis2 call back method for endSharingUploadSession method
            * override this method for handling normal response from endSharingUploadSession operation
            */
           public void receiveResultendSharingUploadSession(
                    java.lang.String result
                        ) {
           }

          /**
           * auto generated Axis2 Error handler
           * override this method for handling error response from endSharingUploadSession operation
           */
            public void receiveErrorendSharingUploadSession(java.lang.Exception e) {
            }
                
           /**
            * auto generated Axis2 call back method for getSequenceNumberRegexPattern method
            * override this method for handling normal response from getSequenceNumberRegexPattern operation
            */
           public void receiveResultgetSequenceNumberRegexPattern(
                    com.ixvitec.ws.client.ordering.OrderingServiceStub.Pattern result
                        ) {
           }

          /**
           * auto generated Axis2 Error handler
           * override this method for handling error response from getSequenceNumberRegexPattern operation
           */
            public void receiveErrorgetSequenceNumberRegexPattern(java.lang.Exception e) {
            }
                


}
