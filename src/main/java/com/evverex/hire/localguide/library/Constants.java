/*
 * Holds string and integer constants grouped into nested classes, plus one Jackson ObjectMapper
 * shared by the whole app. The Providers and Messages keys each begin with their group's directory
 * constant; for example, "providers/" prefixes both the id key and the detail key.
 */
package com.evverex.hire.localguide.library;

import com.fasterxml.jackson.databind.ObjectMapper;

public class Constants {


    /**
     * Shared by Library.getJsonFromRaw for parsing raw JSON resources, so one mapper serves
     * every caller.
     */
    public static ObjectMapper objectMapper = new ObjectMapper();

    public class LocationConstants {
        public static final String locationUpdate = "locationUpdate";
    }

    public class Push {
        public static final String pushReceived = "pushReceived";
    }

    public class Providers {
        /**
         * This is the directory prefix, and the two keys below repeat this same text. If it
         * changes, change them too or they will point outside the directory.
         */
        public static final String myProvidersDir = "providers/";
        public static final String myProvidersId = "providers/myProvidersId";
        public static final String myProvidersDetail = "providers/myProvidersDetail";
    }

    public class Messages {
        public static final String messagesDir = "messages/";
        public static final String senderIdMessages = "messages/sendersIdMessages";
        public static final String messagesForSenderId = "messages/messagesForSenderId";

    }

    public class Journey {
        public static final String JOURNEY = "JOURNEY";
        public static final int HOST = 905;
        public static final int GUEST = 342;
        public static final int CHAT = 139;

    }
}
