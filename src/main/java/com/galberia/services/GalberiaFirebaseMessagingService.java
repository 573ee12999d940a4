/*
 * Declares a Firebase messaging service that adds no behaviour of its own.
 */
package com.galberia.services;

import com.google.firebase.messaging.FirebaseMessagingService;

public class GalberiaFirebaseMessagingService extends FirebaseMessagingService {
}
