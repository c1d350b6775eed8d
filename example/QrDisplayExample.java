import java.lang.reflect.Method;

import Paytm.IQrDisplay;
import Paytm.QrDisplay;

/**
 * The billing program's part: calls the job named by the first argument with the arguments that follow
 * (in the order of the job's parameters) and prints what it returns.
 * e.g. java -cp target/classes:$(cat target/cp.txt) example/QrDisplayExample.java showHomeScreen MID123 /tmp/qr 115200 0 8 1 1 POS1
 */
public class QrDisplayExample
{
	public static void main(String[] args) throws Exception
	{
		IQrDisplay qr = new QrDisplay();
		for(Method job : IQrDisplay.class.getMethods())
		{
			// Name and argument count together pick the job, so overloads with different parameter
			// counts are told apart; among equal counts the first one getMethods returns wins.
			if(job.getName().equals(args[0]) && job.getParameterCount() == args.length - 1)
			{
				Object[] values = new Object[args.length - 1];
				for(int i = 0; i < values.length; i++)
				{
					// Only int parameters are parsed; every other parameter gets the raw string,
					// so a job with another parameter type fails in invoke.
					values[i] = job.getParameterTypes()[i] == int.class ? Integer.valueOf(args[i + 1]) : args[i + 1];
				}
				System.out.println(job.invoke(qr, values));
				return;
			}
		}
		System.out.println("no job " + args[0] + " with " + (args.length - 1) + " arguments");
	}
}
