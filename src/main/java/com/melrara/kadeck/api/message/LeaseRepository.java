package com.melrara.kadeck.api.message;

import com.melrara.kadeck.security.RandomString;

import java.util.HashMap;
import java.util.Map;

/**
 * Two-way map between identities and lease strings. The maps are static, so every instance shares
 * them. Each identity keeps at most one lease.
 */
public class LeaseRepository
{
  private static Map<String, String> leases            = new HashMap<>();
  private static Map<String, String> identities        = new HashMap<>();
  private final static   Object      lock              = new Object();
  
  /**
   * Replaces any earlier lease, so the old lease string no longer resolves to an identity. The
   * whole replacement holds the lock, so concurrent calls for one identity leave one lease.
   */
  public String newLease(String identity)
  {
    synchronized (lock)
    {
      String original = getLease(identity);
      
      if (original != null)
        deleteLease(identity);
      
      String lease = genLease();
      
      leases.put(lease, identity);
      identities.put(identity, lease);
      
      return lease;
    }
  }
  
  public void invalidateLease(String identity)
  {
    deleteLease(identity);
  }
  
  public String getLease(String identity)
  {
    synchronized (lock)
    {
      return identities.getOrDefault(identity, null);
    }
  }
  
  public String getIdentity(String lease)
  {
    synchronized (lock)
    {
      return leases.getOrDefault(
          lease,
          null
      );
    }
  }
  
  private String genLease()
  {
    return new RandomString(256).nextString();
  }
  
  private void deleteLease(String identity)
  {
    String lease = getLease(identity);
    
    synchronized (lock)
    {
      leases.remove(lease);
      identities.remove(identity);
    }
  }
}
