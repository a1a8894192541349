// Stand-in for the JADAPTIVE server's transactions: the work runs under one lock.
package com.jadaptive.api.db;

import org.springframework.stereotype.Component;

@Component
public class TransactionService {

	public synchronized void executeTransaction(Runnable work) {
		work.run();
	}
}
