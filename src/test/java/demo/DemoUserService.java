package demo;

import org.springframework.stereotype.Service;

/**
 * The host's service: its add* methods run in a transaction by name.
 */
@Service
public class DemoUserService {

    private final DemoUserMapper mapper;

    public DemoUserService(DemoUserMapper mapper) {
        this.mapper = mapper;
    }

    public void addAndFail(DemoUser user) throws Exception {
        mapper.insert(user);
        throw new Exception("after insert");
    }
}
