/*
 * Exposes four console commands that switch PipelineDiagnosticAnalyst diagnostics on and off,
 * clear its statistics and print its reports to standard output. start registers this object as
 * the handler for those names and keeps the returned Resource, and stop closes it, so stop must
 * only run after start has set cmds.
 */
package com.meldavik.stargate.media.util.osgi;

import com.meldavik.stargate.media.pipeline.PipelineDiagnosticAnalyst;
import com.meldavik.vms.util.Resource;
import com.meldavik.vms.util.osgi.CommandHandlerUtil;

import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Deactivate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
public class PipelineDiagnosticCommands {
  private static final Logger LOG = LoggerFactory.getLogger(PipelineDiagnosticCommands.class);

  private Resource cmds;

  @Activate
  public void start() {
    LOG.debug("Starting");
    // Each listed name matches a public no-argument method below, and this object is passed as the
    // handler for all four.
    cmds = CommandHandlerUtil.registerHandler(this, "meldavik", new String[] {
        "pda", //
        "enablePda", //
        "disablePda", //
        "clearPdaStats" //
    });
  }

  @Deactivate
  public void stop() {
    LOG.debug("Stopping");
    cmds.close();
  }

  public void enablePda() {
    PipelineDiagnosticAnalyst.setGlobalDianosticEnabled(true);
  }

  public void disablePda() {
    PipelineDiagnosticAnalyst.setGlobalDianosticEnabled(false);
  }

  public void clearPdaStats() {
    PipelineDiagnosticAnalyst.clearStats();
  }

  /**
   * Each report is a pair: its left side is printed as a heading, then its right side prints
   * itself one line at a time through println.
   */
  public void pda() {
    PipelineDiagnosticAnalyst.getAllReports().forEach(p -> {
      System.out.printf("Report for %s%n", p.getLeft());
      p.getRight().print(System.out::println);
    });
  }

}
