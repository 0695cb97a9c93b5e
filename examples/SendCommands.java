/*
 * Example: sends one command per LSS to a storage server and prints each return code and status.
 * Run: java -cp target/classes examples/SendCommands.java HOST PORT USER PASSPHRASE LSS...
 */
import com.ibm.ess.api.client.CCWBuffer;
import com.ibm.ess.api.client.ESSAPIClient;

import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public class SendCommands
{
	public static void main(String[] args) throws Exception
	{
		Semaphore statuses = new Semaphore(0);
		ESSAPIClient client = new ESSAPIClient(args[0], Integer.parseInt(args[1]), args[2], args[3], false, false,
			(serverString, commandID, reasonCode, data) -> {
				System.out.println(serverString + " command " + commandID + ": reason " + reasonCode);
				statuses.release();
			});
		int sent = 0;
		for (int i = 4; i < args.length; i++)
		{
			int lss = Integer.parseInt(args[i]);
			int rc = client.sendCCWCommand(new CCWBuffer(1, lss, new byte[8], new byte[0]));
			System.out.println("LSS " + lss + ": " + rc);
			if (rc == 0)
			{
				sent++;
			}
		}
		statuses.tryAcquire(sent, 10, TimeUnit.SECONDS);
		client.close();
	}
}
