package net.sourceforge.solnoria.plugin.pgnfileaccessor.sqlite.jdbc;

import net.sourceforge.solnoria.plugin.api.IPgnFileIndexer;
import net.sourceforge.solnoria.plugin.api.IPgnSymbolGetter;
import net.sourceforge.solnoria.plugin.api.IProgressReporter;
import net.sourceforge.solnoria.plugin.pgnfileaccessor.PgnFileIndexerTests;

public class SqLitePgnFileIndexerI386Test extends PgnFileIndexerTests {

    @Override
    protected IPgnFileIndexer create(IPgnSymbolGetter psg, String pgnFileName, IProgressReporter reporter) {

        return new SqLitePgnFileIndexerI386(psg, pgnFileName, reporter);
    }
}
