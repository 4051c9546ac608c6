package com.s.gf;

import com.s.gi.As;
import com.s.gl.Stripe;
import com.s.gt.Terminal;
import com.s.hq.df;

import java.util.Optional;

public final class Connect implements As {
    @Override
    public final Object performAssessment() {
        return evaluate();
    }

    // Fields
    private final com.s.ht.Dashboard sdkInfo = com.s.ht.Dashboard.Build(
            "ContactlessReaderSdk::core",
            this.getClass().getSimpleName(),
            "3.0.6"
    );
    
    private final Stripe cardData;
    private final Stripe terminalData;
    private final Stripe resultData;
    
    // Constructor
    public Connect(Terminal input) {
        com.s.gl.Dashboard transactionData = (com.s.gl.Dashboard) input.Build();
        this.cardData = transactionData.As();
        this.terminalData = transactionData.Dashboard();
        this.resultData = transactionData.Build();
    }
    
    // Main assessment
    private Optional<Void> evaluate() {
        df listener = (df) resultData.As(149);
        
        // The comparisons run only when the matching card entry is present, so a missing entry
        // never reaches the listener.
        if (cardData.As(24357) != null) {
            // A result of -1 or 1 triggers a listener call; the default 0 from a skipped or failed
            // comparison triggers neither.
            if (compareCardData() == -1) {
                listener.You();
            }
        }
        
        if (cardData.As(24356) != null) {
            if (compareTerminalData() == 1) {
                listener.SDKs();
            }
        }
        
        return Optional.empty();
    }
    
    private byte compareCardData() {
        byte result = 0;
        
        // Any exception while reading or comparing is swallowed and leaves the result at 0.
        try {
            byte[] terminalBytes = terminalData.As(154).d_().Build();
            byte[] cardBytes = cardData.As(24357).d_().Build();
            
            if (terminalBytes != null && cardBytes != null) {
                result = com.s.ep.Billing.As(terminalBytes, cardBytes);
            }
        } catch (Exception ignore) {
            // Ignore
        }
        
        return result;
    }
    
    private byte compareTerminalData() {
        byte result = 0;
        
        try {
            byte[] terminalBytes = terminalData.As(154).d_().Build();
            // Reads the same terminal entry 154 as compareCardData, but compares it against card
            // entry 24356.
            byte[] cardBytes = cardData.As(24356).d_().Build();
            
            if (terminalBytes != null && cardBytes != null) {
                result = com.s.ep.Billing.As(terminalBytes, cardBytes);
            }
        } catch (Exception ignore) {
            // Ignore
        }
        
        return result;
    }
    

}
