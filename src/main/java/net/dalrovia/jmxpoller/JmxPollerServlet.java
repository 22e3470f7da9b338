/*
 * Polls JMX attributes and the clock on a background thread and appends one formatted line per
 * poll to a file. init reads the output file name, the overwrite flag and a template from init
 * parameters, turns the template into a String.format pattern plus an ordered list of field
 * expressions, and then starts the thread. Every ten seconds the thread clears the shared
 * JmxRequestContext cache, evaluates each field as a "date:" or "jmx:" expression, and writes the
 * line only if every field has a value. destroy interrupts the thread and closes the JMX
 * connectors.
 */
package net.dalrovia.jmxpoller;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;

import net.dalrovia.jmxpoller.tools.StringUtils;

public class JmxPollerServlet extends HttpServlet implements Runnable, Logger {

	private static final String PARAM_OUTPUT_FILENAME = "OUTPUT_FILENAME";
	private static final String PARAM_OUTPUT_OVERWRITE = "OUTPUT_OVERWRITE";
	private static final String PARAM_OUTPUT_FORMAT = "OUTPUT_FORMAT";
	private static final String EXP_DATE = "date:";
	private static final String EXP_JMX = "jmx:";
	private Thread thread;
	private String outputFilename;
	/**
	 * False means each poll appends a line; true means each poll rewrites the file, so it holds
	 * only the latest line.
	 */
	private boolean overwriteLog;
	protected String outputFormat;
	/**
	 * Matches from "${" up to the first "}", so a field expression cannot itself contain "}".
	 */
	private Pattern fieldMatcherPattern = Pattern.compile("\\$\\{[^}]*\\}");
	/**
	 * Holds one entry per %s in outputFormat, in the same order, which evaluate() relies on when
	 * it fills the format arguments.
	 */
	protected List<String> fields;
	protected JmxRequestContext jmxRequestContext;
	
	
	@Override
	public void init(ServletConfig config) throws ServletException {
		super.init(config);
		this.outputFilename = config.getInitParameter(PARAM_OUTPUT_FILENAME);
		if (StringUtils.isEmpty(this.outputFilename))
			throw new ServletException("Missing mandatory parameter : " + PARAM_OUTPUT_FILENAME);
		this.log("JMX Poller : Logging to " + new File(this.outputFilename).getAbsolutePath());
		
		// parseBoolean is true only for "true" in any case, so a missing or other value keeps
		// append mode.
		if (Boolean.parseBoolean(config.getInitParameter(PARAM_OUTPUT_OVERWRITE)))
			this.overwriteLog = true;
		
		String outputSpecifier = config.getInitParameter(PARAM_OUTPUT_FORMAT);
		if (StringUtils.isEmpty(outputSpecifier))
			throw new ServletException("Missing mandatory parameter : " + PARAM_OUTPUT_FORMAT);
		
		// Must happen before the thread starts, since run() reads fields and outputFormat.
		this.parseOutputFormat(outputSpecifier);
		
		// The servlet's inherited log(String) satisfies the Logger interface, so connection
		// messages go to the container log.
		this.jmxRequestContext = new JmxRequestContext(this);
		
		this.thread = new Thread(this, "JMX Poller");
		// A daemon thread does not keep the JVM alive on shutdown.
		this.thread.setDaemon(true);
		this.thread.start();
	}


	@Override
	public void destroy() {
		this.thread.interrupt();
		// Closes the connectors now, as the finalizer may never run.
		this.jmxRequestContext.finalize();
	}

	
	
	/**
	 * Replaces each ${expr} with %s and records each expr in order. For example, "t=${date:HH:mm}
	 * v=${jmx:-A a}" gives "t=%s v=%s" with fields "date:HH:mm" and "jmx:-A a".
	 * Each literal % is doubled, so String.format writes it as it stands.
	 */
	protected void parseOutputFormat(String format) {
		Matcher matcher = this.fieldMatcherPattern.matcher(format.replace("%", "%%"));
		StringBuffer buffer = new StringBuffer();
		this.fields = new ArrayList<>();
		while (matcher.find()) {
			matcher.appendReplacement(buffer, "%s");
			String group = matcher.group();
			// Drops the leading "${" and the trailing "}".
			// Undoes the doubling of %, as a field is no format text.
			this.fields.add(group.substring(2, group.length() - 1).replace("%%", "%"));
		}
		matcher.appendTail(buffer);
		this.outputFormat = buffer.toString();
	}


	
	@Override
	public void run() {
		try {
			while (true) {
				// The first line appears ten seconds after init; the interrupt from destroy() ends
				// this sleep and the loop.
				Thread.sleep(10000);
				// Clearing the cache forces fresh reads each poll, while fields within one poll
				// that name the same attribute share a single read.
				this.jmxRequestContext.reset();
				String log = null;
				try {
					log = this.evaluate();
				} catch (RuntimeException e) {
					// A failing field costs this poll alone, so polling goes on.
					e.printStackTrace();
				}
				if (log != null) {
					try {
						File file = new File(this.outputFilename);
						// The second argument is the append flag, so overwrite mode truncates the
						// file on each poll.
						FileOutputStream fileOutputStream = new FileOutputStream(file, !this.overwriteLog);
						try {
							// Characters outside ASCII are written as '?'.
							fileOutputStream.write(log.getBytes("ASCII"));
							fileOutputStream.write(System.getProperty("line.separator").getBytes("ASCII"));
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						} finally {
							try {
								fileOutputStream.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					}
				} else
					this.log("Data incomplete.");
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}


	
	protected String evaluate() {
		// A String[] is passed as the varargs Object[], so each value fills one %s.
		Object[] fieldValues = new String[this.fields.size()];
		boolean incomplete = false;
		for (int i = 0 ; i < this.fields.size() ; ++i) {
			String v = this.evaluate(this.fields.get(i));
			fieldValues[i] = v;
			if (v == null)
				incomplete = true;
		}
		// A single null field drops the whole line, and run() then logs "Data incomplete.".
		return incomplete ? null : String.format(this.outputFormat, fieldValues);
	}

	
	
	protected String evaluate(String fieldExpression) {
		if (fieldExpression.startsWith(EXP_DATE)) {
			// The rest of the expression is a SimpleDateFormat pattern; an invalid pattern throws
			// IllegalArgumentException, which run() catches.
			DateFormat dateFormat = new SimpleDateFormat(fieldExpression.substring(EXP_DATE.length()));
			return dateFormat.format(new Date());
		} else if (fieldExpression.startsWith(EXP_JMX)) {
			JmxRequest jmxRequest = this.parseJmxRequest(fieldExpression.substring(EXP_JMX.length()));
			return this.getJmxRequestContext().executeRequest(jmxRequest);
		} else {
			throw new RuntimeException("Unparsable field expression '" + fieldExpression + "'.");
		}
	}

	
	
	private JmxRequestContext getJmxRequestContext() {
		return this.jmxRequestContext;
	}


	/**
	 * Splits on single whitespace characters and reads flag/value pairs: -U URL, -O object name,
	 * -A attribute name, -K composite key. For example, "-O java.lang:type=Memory -A
	 * HeapMemoryUsage -K used" sets three values and leaves the URL null. Two adjacent spaces give
	 * an empty token, which is rejected as an invalid specifier.
	 */
	protected JmxRequest parseJmxRequest(String exp) {
		String[] args = exp.split("\\s");
		JmxRequest request = new JmxRequest();
		
		for (int i = 0; i < args.length; i++) {
			if ("-U".equals(args[i])) {
				request.getAttribute().setUrl(args[++i]);
			} else if ("-O".equals(args[i])) {
				request.getAttribute().setObjectName(args[++i]);
			} else if ("-A".equals(args[i])) {
				request.getAttribute().setAttributeName(args[++i]);
			} else if ("-K".equals(args[i])) {
				request.setAttributeKey(args[++i]);
			} else
				throw new RuntimeException("Invalid argument specifier '" + args[i] + "'");
		}
		return request;
	}

}
